// Stand-in for the host platform's RequestContext: the current user, set by the runner from its input.
package kd.bos.context;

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
}
