package com.ironsource.mediationsdk.logger

// Stand-in for ironSource's mediation logger: each tag writes its lines to standard output; verbose()
// with no message logs the name of the method that calls it.
enum class IronLog {
    ADAPTER_CALLBACK;

    fun verbose() = verbose("")

    fun verbose(message: String) = log("verbose", message)

    fun error(message: String) = log("error", message)

    private fun log(level: String, message: String) {
        val caller = StackWalker.getInstance().walk { frames ->
            frames.filter { it.className != IronLog::class.java.name }.findFirst().map { it.methodName }.orElse("")
        }
        println(if (message.isEmpty()) "$name $level $caller" else "$name $level $caller: $message")
    }
}
