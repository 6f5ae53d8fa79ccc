// Stand-in for the school platform's HTTP API: the endpoints of one area's jobs (阅读), each doing its
// work on SchoolServer's in-memory state.
package cn.evmeza.stub;

final class ReadEndpoints {

	private ReadEndpoints() {
	}

	static void register(SchoolServer s) {
	}
}
