/*
 * Declares only a private module-name constant and sends no requests.
 */
package cn.evmeza.api.web;

public class SpaceWeb extends BaseWeb {

    private static final String MODULE_CARE = "";

}
