// Stand-in for the maker's shared library (cn.allrun): written from this app's callers.
package cn.allrun.exception;

/** 网络不可用 */
public class NetWorkNotAvailableException extends ZYException {

	private static final long serialVersionUID = 1L;
}
