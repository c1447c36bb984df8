package com.melnenia.lib.rest.params;

/**
 * Логин и пароль для доступа к серверному API.
 */
public class AuthParams {

    /**
     * Both values are fixed at construction; there are no setters.
     */
    private final String login;
    private final String password;

    public AuthParams(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }
}
