/*
 * Carries the login, password, page size, offset, search text and refunds flag of one transaction
 * list request, with equality by value over all six fields.
 */
package com.melnenia.lib.rest.params;

import java.util.Objects;

/**
 * Параметры запроса списка транзакций. Сравниваются по значению: TransactionsListModel не
 * отправляет запрос, равный ещё не завершённому.
 */
public class GetTransactionsListExParams {

    private String login;
    private String password;
    /**
     * Сколько транзакций вернуть.
     */
    private int count;
    /**
     * Сколько транзакций пропустить от начала списка.
     */
    private int offset;
    /**
     * Строка поиска, null - без поиска.
     */
    private String searchText;
    /**
     * Starts as false; the example never sets it.
     */
    private boolean withoutRefunds;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public boolean isWithoutRefunds() {
        return withoutRefunds;
    }

    public void setWithoutRefunds(boolean withoutRefunds) {
        this.withoutRefunds = withoutRefunds;
    }

    /**
     * The getClass comparison means a subclass instance is never equal to this one. Null strings
     * count as equal to each other through Objects.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GetTransactionsListExParams that = (GetTransactionsListExParams) o;
        return count == that.count && offset == that.offset && withoutRefunds == that.withoutRefunds
                && Objects.equals(login, that.login) && Objects.equals(password, that.password)
                && Objects.equals(searchText, that.searchText);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal instances give equal hashes;
        // for example, two params with the same login and password and count 10 hash alike.
        return Objects.hash(login, password, count, offset, searchText, withoutRefunds);
    }
}
