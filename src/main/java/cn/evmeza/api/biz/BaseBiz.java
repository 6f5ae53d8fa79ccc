/*
 * Holds the page-size constants shared by the biz classes that extend it.
 */
package cn.evmeza.api.biz;

/**
 * 
 * <p>name : BaseBiz </p>
 *
 */
public class BaseBiz {

	public static final int DEFAULT_PAGE_COUNT = 10;

	public static final int DEFAULT_PAGE_COUNT_10 = 10;

	public static final int DEFAULT_PAGE_COUNT_5 = 5;

	
	
}
