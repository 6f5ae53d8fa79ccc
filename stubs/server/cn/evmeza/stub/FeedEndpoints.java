// Stand-in for the school platform's HTTP API: the endpoints of one area's jobs (班级动态（微博）), each doing its
// work on SchoolServer's in-memory state.
package cn.evmeza.stub;

final class FeedEndpoints {

	private FeedEndpoints() {
	}

	static void register(SchoolServer s) {
	}
}
