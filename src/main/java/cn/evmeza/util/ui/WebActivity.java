package cn.evmeza.util.ui;

/**
 * 打开网页（我的 → 常用小妙招）。和 WebAct 一样读取 extra "url"、"title"。
 */
public class WebActivity extends WebAct {
}
