// Stand-in for the host platform's UserOperationUtils: the format check of a user's e-mail address.
package kd.bos.sec.user.utils;

import java.util.regex.Pattern;

public class UserOperationUtils {

	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	private UserOperationUtils() {
	}

	public static boolean isEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}
