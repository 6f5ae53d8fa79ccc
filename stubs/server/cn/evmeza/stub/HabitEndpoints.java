// Stand-in for the school platform's HTTP API: the endpoints of one area's jobs (好习惯), each doing its
// work on SchoolServer's in-memory state.
package cn.evmeza.stub;

final class HabitEndpoints {

	private HabitEndpoints() {
	}

	static void register(SchoolServer s) {
	}
}
