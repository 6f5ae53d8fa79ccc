// Stand-in for the maker's shared library (cn.allrun): written from this app's callers.
package cn.allrun.model;

/** 所有模型的基类 */
public class BaseModel {

	public BaseModel() {
	}
}
