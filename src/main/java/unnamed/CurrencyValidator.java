package unnamed;

import java.util.Currency;

public class CurrencyValidator {

	// An ISO 4217 currency code, e.g. "EUR".
	public static boolean isValid(String code) {
		try {
			Currency.getInstance(code);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
