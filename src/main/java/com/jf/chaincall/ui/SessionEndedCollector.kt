package com.jf.chaincall.ui

import kotlinx.coroutines.flow.FlowCollector

// Передаёт каждое завершение сессии во ViewModel.
internal class SessionEndedCollector(private val model: AppViewModel) :
    FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Called once per collected value; the string is passed to the model unchanged.
        model.onSessionEnded(value)
    }
}
