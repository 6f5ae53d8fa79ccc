/*
 * An empty BaseBiz subclass that adds no members.
 */
package cn.evmeza.api.biz;

public class SpaceBiz extends BaseBiz {

}
