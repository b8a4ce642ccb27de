/*
 * Returns one of two fixed strings; null, empty and unknown codes all fall to "Unpaid", because
 * equals is called on the literals.
 */
package jp.gartador.rakuen;

/**
 * 支払い状態の値を名前にする。RootActivityImpl.paymentState。
 * "1" (または "Payment") は支払い済みの "Payment"、それ以外は "Unpaid"。
 */
public class PaymentStateResolver {

    public String resolveState(String status) {
        if ("1".equals(status) || "Payment".equals(status)) {
            return "Payment";
        }
        return "Unpaid";
    }
}
