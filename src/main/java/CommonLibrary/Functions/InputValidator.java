package CommonLibrary.Functions;

/**
 * Input validation utilities.
 */
public class InputValidator {

    /**
     * Validates e-mail address format: non-empty local part and non-empty domain
     * separated by exactly one '@', no whitespace or control characters anywhere,
     * a dot in the domain, and an overall length of 3 to 254 characters.
     */
    public static boolean isValidEmail(String email) {
        if (email == null) return false;
        int length = email.length();
        if (length < 3 || length > 254) return false;
        int atPosition = -1;
        for (int index = 0; index < length; index++) {
            char character = email.charAt(index);
            // Rejects space, every control character below it, and DEL. All other characters pass,
            // including non-ASCII ones.
            if (character <= ' ' || character == '\u007f') return false;
            if (character == '@') {
                if (atPosition >= 0) return false;
                atPosition = index;
            }
        }
        // The single '@' may be neither first nor last, so both the local part and the domain are
        // non-empty.
        if (atPosition <= 0 || atPosition >= length - 1) return false;
        boolean hasDomainDot = false;
        for (int index = atPosition + 1; index < length; index++) {
            if (email.charAt(index) == '.') {
                if (index == atPosition + 1 || index == length - 1) return false; // domain may not start or end with a dot
                hasDomainDot = true;
            }
        }
        return hasDomainDot;
    }
    
    /**
     * Password strength rule: at least 12 characters, at most 64 characters, at least one
     * uppercase character, and the substrings "passw", "1234", "abcd", "qwert" and "zcxv"
     * are rejected. The password char[] is only read, never retained or modified.
     * False rejects the password.
     */
    public static boolean isStrongPassword(char[] password) {
        // password must not be null. The substring checks compare characters exactly, so they are
        // case-sensitive.
        if (password.length < 12) return false;
        if (password.length > 64) return false;
        if (!TextUtil.hasUppercase(password)) return false;
        if (TextUtil.containsChars(password, "passw")) return false;
        if (TextUtil.containsChars(password, "1234")) return false;
        if (TextUtil.containsChars(password, "abcd")) return false;
        if (TextUtil.containsChars(password, "qwert")) return false;
        if (TextUtil.containsChars(password, "zcxv")) return false;
        return true;
    }
}
