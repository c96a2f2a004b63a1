package com.app.dxf.k23

// One question with its list of answers.
data class QuestionItem(val id: String, val question: String, val answers: List<String>)
