// Stand-in for the school platform's HTTP API: the endpoints of one area's jobs (发现：应用、空间、服务号、群组), each doing its
// work on SchoolServer's in-memory state.
package cn.evmeza.stub;

final class FindEndpoints {

	private FindEndpoints() {
	}

	static void register(SchoolServer s) {
	}
}
