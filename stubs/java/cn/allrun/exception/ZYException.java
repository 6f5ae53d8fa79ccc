// Stand-in for the maker's shared library (cn.allrun): written from this app's callers.
package cn.allrun.exception;

/** 程序或网络异常 */
public class ZYException extends Exception {

	private static final long serialVersionUID = 1L;

	public ZYException() {
		super();
	}

	public ZYException(String message) {
		super(message);
	}

	public ZYException(Throwable cause) {
		super(cause);
	}
}
