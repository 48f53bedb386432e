package com.jf.chaincall.ui

import kotlinx.coroutines.flow.FlowCollector

// Passes each session end on to the ViewModel.
internal class SessionEndedCollector(private val model: AppViewModel) :
    FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Called once per collected value; the string is passed to the model unchanged.
        model.onSessionEnded(value)
    }
}
