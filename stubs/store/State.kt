// Stand-in for the data store's versioned states.
package store

sealed class State(val version: Int)

class DataState(val value: Any?, version: Int) : State(version)

class ReadErrorState(val error: Throwable, version: Int) : State(version)

class FinalState(val error: Throwable) : State(Int.MAX_VALUE)

object UninitializedState : State(-1)
