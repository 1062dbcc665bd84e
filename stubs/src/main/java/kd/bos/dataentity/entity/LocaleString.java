// Stand-in for the host platform's LocaleString: a display text in the current language.
package kd.bos.dataentity.entity;

public class LocaleString {

	private final String value;

	public LocaleString(String value) {
		this.value = value;
	}

	public String getLocaleValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
