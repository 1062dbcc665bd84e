// Stand-in for the host platform's RequestContext: the current user, set by the runner from its input.
package kd.bos.context;

import java.net.InetAddress;

import kd.bos.lang.Lang;

public class RequestContext {

	private static final RequestContext CURRENT = new RequestContext();

	private long currUserId;

	public static RequestContext get() {
		return CURRENT;
	}

	public long getCurrUserId() {
		return currUserId;
	}

	public void setCurrUserId(long currUserId) {
		this.currUserId = currUserId;
	}

	public Lang getLang() {
		return Lang.zh_CN;
	}

	public String getClient() {
		return "web";
	}

	/**
	 * The runner's requests come from this machine.
	 */
	public String getLoginIP() {
		return InetAddress.getLoopbackAddress().getHostAddress();
	}
}
