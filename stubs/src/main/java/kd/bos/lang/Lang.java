// Stand-in for the host platform's Lang: the languages of a request.
package kd.bos.lang;

public enum Lang {
	zh_CN
}
