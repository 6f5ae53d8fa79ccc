// Stand-in for the school platform's HTTP API: the endpoints of one area's jobs (问答与秀教育), each doing its
// work on SchoolServer's in-memory state.
package cn.evmeza.stub;

final class QuestionEndpoints {

	private QuestionEndpoints() {
	}

	static void register(SchoolServer s) {
	}
}
