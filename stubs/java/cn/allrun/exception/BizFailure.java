// Stand-in for the maker's shared library (cn.allrun): written from this app's callers.
package cn.allrun.exception;

/** 服务器返回的业务失败，code 为服务器的错误码 */
public class BizFailure extends Exception {

	private static final long serialVersionUID = 1L;

	private String code;

	public BizFailure(String message) {
		super(message);
	}

	public BizFailure(String code, String message) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
