// Stand-in for the school platform's HTTP API: the endpoints of one area's jobs (成长记录与相册), each doing its
// work on SchoolServer's in-memory state.
package cn.evmeza.stub;

final class GrowUpEndpoints {

	private GrowUpEndpoints() {
	}

	static void register(SchoolServer s) {
	}
}
