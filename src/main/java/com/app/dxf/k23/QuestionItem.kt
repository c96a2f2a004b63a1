package com.app.dxf.k23

// Один анкетный вопрос со списком ответов.
data class QuestionItem(val id: String, val question: String, val answers: List<String>)
