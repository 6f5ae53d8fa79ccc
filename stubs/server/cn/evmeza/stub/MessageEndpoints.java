// Stand-in for the school platform's HTTP API: the endpoints of one area's jobs (消息、私信、通讯录、推送), each doing its
// work on SchoolServer's in-memory state.
package cn.evmeza.stub;

final class MessageEndpoints {

	private MessageEndpoints() {
	}

	static void register(SchoolServer s) {
	}
}
