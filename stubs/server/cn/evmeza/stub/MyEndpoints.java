// Stand-in for the school platform's HTTP API: the endpoints of one area's jobs (我的：资料、设置、钱包), each doing its
// work on SchoolServer's in-memory state.
package cn.evmeza.stub;

final class MyEndpoints {

	private MyEndpoints() {
	}

	static void register(SchoolServer s) {
	}
}
