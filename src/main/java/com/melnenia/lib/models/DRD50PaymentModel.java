/*
 * Drives a card payment or refund through the DRD50Reader singleton and a DRD50RestWrapper. start
 * registers a reader listener and calls startPayment, which resets the stage flags and starts the
 * reader. Reader events (EMV start, EMV process, MSR data, final advice) become server requests,
 * and server answers are sent back to the reader or end the transaction. The workStage field
 * decides how an unplug or reader failure ends: before the process request it is an error or
 * disconnect, while the request is out it is only flagged, and after the answer it counts as
 * success. The model is one shared instance, so its fields carry one transaction at a time.
 */
package com.melnenia.lib.models;

import android.content.Context;

import com.melnenia.lib.MelneNiaApi;
import com.melnenia.lib.TransactionResult;
import com.melnenia.lib.beans.DRD50EmvInitData;
import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.logic.Global;
import com.melnenia.lib.models.utils.OrderHelper;
import com.melnenia.lib.reader.DRD50Reader;
import com.melnenia.lib.rest.params.PaymentParams;
import com.melnenia.lib.rest.wrapper.DRD50RestWrapper;

import java.util.Date;

public class DRD50PaymentModel extends BaseDefaultPaymentModel {

	protected static final String TAG = DRD50PaymentModel.class.getSimpleName();

	private static final String OPERATION_TYPE_PAYMENT = "payment";
	private static final String OPERATION_TYPE_REFUND = "refund";

	private static DRD50PaymentModel instance = new DRD50PaymentModel();

	public static DRD50PaymentModel getInstance() {
		return instance;
	}

	private enum WorkStage {
		BEGIN, PROCESS_SENDED, PROCESS_RECEIVED
	}

	/**
	 * BEGIN until process data is sent, PROCESS_SENDED while the server's process answer is
	 * awaited, and PROCESS_RECEIVED once it arrives.
	 */
	private WorkStage workStage;
	/**
	 * Set when the reader drops or fails while the process request is out; the process answer then
	 * ends the transaction instead of being passed back to the reader.
	 */
	private boolean isErrorAfterProcessSended;
	/**
	 * Makes transactionSuccess end the reader and tell the callback at most once per startPayment.
	 */
	private boolean isTransactionSuccessProcessed;

	private DRD50RestWrapper drd50RestWrapper;

	private DRD50PaymentModel() {

	}

	protected DRD50RestWrapper getRestWrapper() {
		if (drd50RestWrapper == null) {
			final DRD50RestWrapper rw = new DRD50RestWrapper(context, params.getLogin(), params.getPassword());
			DRD50RestWrapper.DRD50RestWrapperIntf intf = new DRD50RestWrapper.DRD50RestWrapperIntf() {
				@Override
				public void onInitReturned(DRD50EmvInitData initData) {
					// The wrapper is built lazily from the params' login and password. This
					// identity check keeps an init answer from a wrapper that stop() has dropped
					// from reaching the reader.
					if (drd50RestWrapper == rw) {
						DRD50Reader.getInstance().sendEMVInitAnswer(initData.getMsg());
					}
				}

				@Override
				public void onProcessReturned(PaymentVerification data) {
					// The answer is stored first, so the final advice step can read isNeedAdvice
					// from Global.
					savePaymentResult(data);
					workStage = WorkStage.PROCESS_RECEIVED;
					if (isErrorAfterProcessSended) {
						transactionSuccess();
					} else {
						DRD50Reader.getInstance().sendEMVProcessAnswer(data.getIccRelatedData());
					}
				}

				@Override
				public void onRefundReturned(PaymentVerification data) {
					saveRefundResult(data);
					workStage = WorkStage.PROCESS_RECEIVED;
					transactionSuccess();
				}

				@Override
				public void onMsrProcessReturned(PaymentVerification data) {
					// MSR answers finish the transaction at once, with no reader round trip and no
					// stage change.
					savePaymentResult(data);
					transactionSuccess();
				}

				@Override
				public void onMsrRefundReturned(PaymentVerification data) {
					saveRefundResult(data);
					transactionSuccess();
				}

				@Override
				public void onApplicationSelection(PaymentVerification data) {
					callback.applicationSelection(data.getAid_labels());
				}

				@Override
				public void onError(String message) {
					transactionError(message);
				}

				@Override
				public void onAuthError(String error) {
					callback.authError(error);
				}
			};

			rw.setintf(intf);

			drd50RestWrapper = rw;
		}
		return drd50RestWrapper;
	}

	private void savePaymentResult(PaymentVerification data) {
		Global.setPaymentVerification(context, data);
	}

	/**
	 * Payment and refund results share the one PaymentVerification slot in Global.
	 */
	private void saveRefundResult(PaymentVerification data) {
		Global.setPaymentVerification(context, data);
	}

	private void transactionSuccess() {
		if (!isTransactionSuccessProcessed) {
			isTransactionSuccessProcessed = true;
			DRD50Reader.getInstance().endEMV();
			OrderHelper.clear(context, params.getOperationType());
			if (callback != null) {
				callback.transactionSuccess(new TransactionResult(context, params.getOperationType()));
			}
		}
	}

	private void transactionError(String msg) {
		// Once stop() has dropped the wrapper, an error here reaches no callback. Otherwise the
		// wrapper is refreshed and the message is stored through OrderHelper before the callback
		// builds its TransactionResult.
		if (drd50RestWrapper != null) {
			drd50RestWrapper.refresh();
			OrderHelper.setError(context, msg, params.getOperationType());
			callback.transactionError(new TransactionResult(context, params.getOperationType()));
		}
	}

	public void start(Context context, PaymentParams paymentParams, PaymentModelCallback callback) {
		// super.start must run first, because startPayment and getRestWrapper read the context,
		// params and callback that it sets.
		super.start(context, paymentParams, callback);
		DRD50Reader.getInstance().startReader(context, getReaderInterface());
		startPayment();
	}

	@Override
	public int getChargeLevel() {
		return DRD50Reader.getInstance().getChargeLevel();
	}

	public void startPayment() {

		// An error already stored for this operation type is reported again instead of starting a
		// new attempt.
		if (OrderHelper.getError(context, params.getOperationType()) != null) {
			callback.transactionError(new TransactionResult(context, params.getOperationType()));
			return;
		}

		// If the wrapper still has a request running, the stage flags are kept and only the timer
		// and requestSended callback restart. The run already in flight is picked up rather than
		// begun again.
		if (!getRestWrapper().inProgress()) {
			workStage = WorkStage.BEGIN;
			isErrorAfterProcessSended = false;
			isTransactionSuccessProcessed = false;

			DRD50Reader.getInstance().start(context);
		} else {
			onRequestStarted();
		}

	}

	private DRD50Reader.DRD50ReaderInterface getReaderInterface() {
		return new DRD50Reader.DRD50ReaderInterface() {
			@Override
			public void onUnplugged() {
				if (workStage == WorkStage.BEGIN) {
					// The charge level is reset only when nothing has been sent to the server yet.
					chargeLevel = 0;

					if (callback != null) {
						callback.disconnected();
					}
				} else if (workStage == WorkStage.PROCESS_SENDED) {
					isErrorAfterProcessSended = true;
				} else {
					transactionSuccess();
				}
			}

			@Override
			public void onPlugged() {
				if (callback != null) {
					callback.connected();
				}
			}

			@Override
			public void onMSRProcess(String encData) {
				// The stage is set before the request, so an unplug while it runs is flagged
				// rather than treated as a disconnect.
				workStage = WorkStage.PROCESS_SENDED;
				if (params.getOperationType() == MelneNiaApi.OperationType.PAYMENT) {
					getRestWrapper().sendMsrProcess(encData);
				} else {
					getRestWrapper().sendMsrRefund(encData, params.getDescription(), params.getTransactionNumber(),
							params.getAmount());
				}
				onRequestStarted();
				startTransactionTimestamp = (new Date()).getTime();
			}

			@Override
			public void onFail(String msg) {
				if (workStage == WorkStage.BEGIN) {
					if (callback != null) {
						// Before sending, a failure becomes an error only when a callback is set.
						transactionError(msg);
					}
				} else if (workStage == WorkStage.PROCESS_SENDED) {
					isErrorAfterProcessSended = true;
				} else {
					transactionSuccess();
				}
			}

			@Override
			public void onEMVStart(String detectedFloor, String key, String terminalId) {
				if (params.getOperationType() == MelneNiaApi.OperationType.PAYMENT) {
					// The server is told which operation this init is for, by one of the two fixed
					// type strings.
					getRestWrapper().sendInit(detectedFloor, key, OPERATION_TYPE_PAYMENT, terminalId);
				} else {
					getRestWrapper().sendInit(detectedFloor, key, OPERATION_TYPE_REFUND, terminalId);
				}
				onRequestStarted();
			}

			@Override
			public void onEMVProcess(String encData) {
				workStage = WorkStage.PROCESS_SENDED;
				if (params.getOperationType() == MelneNiaApi.OperationType.PAYMENT) {
					getRestWrapper().sendProcessPayment(encData);
				} else {
					getRestWrapper().sendRefund(encData, params.getDescription(), params.getTransactionNumber());
				}
			}

			@Override
			public void onEMVFinalAdvice(String msg) {
				// Final advice goes to the server only when the stored verification asks for it;
				// success follows either way.
				if (Global.getPaymentVerification(context).isNeedAdvice()) {
					getRestWrapper().sendFinalAdvice(msg);
				}
				transactionSuccess();
			}

			@Override
			public void onCardDetected() {
				if (callback != null) {
					callback.cardDetected();
				}
			}

			@Override
			public String getAmount() {
				return getTransactionAmount();
			}
		};
	}

	@Override
	public void stop() {
		// Dropping the wrapper makes the next getRestWrapper build a new one, and it silences init
		// answers from the old one.
		drd50RestWrapper = null;
		DRD50Reader.getInstance().stop();
	}

	public void applicationSelection(int selectedIndex) {
		// Takes the selection command from the wrapper's last result, so selectedIndex must lie
		// within the list offered through callback.applicationSelection. The timer then restarts,
		// so progress counts from the choice.
		DRD50Reader.getInstance().sendEMVCardholderSelection(
				getRestWrapper().getResult().getAid_selection_commands().get(selectedIndex));
		startTransactionTimestamp = (new Date()).getTime();
	}

}
