// Stand-in for the maker's shared library (cn.allrun): written from this app's callers.
package cn.allrun.exception;

import java.net.SocketTimeoutException;

/** 请求超时 */
public class OperationTimeOutException extends ZYException {

	private static final long serialVersionUID = 1L;

	public OperationTimeOutException(SocketTimeoutException cause) {
		super(cause);
	}
}
