/*
 * Renders a question-and-answer page for one subject. It loads the subject's script through
 * QuestionRepository, then shows a header with a back button and the title, followed by a
 * scrollable list of each question and its answers. If the script is missing, the page falls back
 * to a generated title and an empty list. Both the header button and the system back gesture call
 * onBack.
 */
package com.app.dxf.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.app.dxf.k23.QuestionRepository

private val BoardBackground = Color(0xFFFDFDFD)
private val TextPrimary = Color(0xFF1A2029)
private val BackCardBorder = Color(0xFFE3E6EA)

/**
 * Stateless apart from the remembered script and scroll position; the caller owns navigation
 * through onBack.
 */
@Composable
fun SubjectQaScreen(subjectId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // Keyed on subjectId, so the repository is read again only when the subject changes, not on
    // every recomposition.
    val script = remember(subjectId) { QuestionRepository.load(context, subjectId) }
    // A null script yields the uppercased id plus a fixed suffix, e.g. "math" becomes "MATH 问答".
    val title = script?.title ?: "${subjectId.uppercase()} 问答"
    // With no items, the scroll area holds only its top and bottom spacers.
    val items = script?.items ?: emptyList()

    // Routes the system back gesture to the same callback as the header button.
    BackHandler(onBack = onBack)
    Column(modifier = Modifier.fillMaxSize().background(BoardBackground)) {
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 999dp radius makes a full pill or circle; clipping before clickable keeps the
            // ripple inside that shape.
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = Color.White,
                border = BorderStroke(0.5.dp, BackCardBorder),
                shadowElevation = 1.dp,
                modifier = Modifier.clip(RoundedCornerShape(999.dp)).clickable(onClick = onBack)
            ) { Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = TextPrimary, modifier = Modifier.padding(10.dp)) }
            Spacer(Modifier.width(12.dp))
            Text(
                title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = TextPrimary
            )
        }
        // weight(1f) gives this column all height left under the header; padding after
        // verticalScroll lies inside the scrolled content.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Spacer(Modifier.height(8.dp))
            items.forEachIndexed { index, qa ->
                Text(qa.question, color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, lineHeight = 24.sp)
                Spacer(Modifier.height(8.dp))
                qa.answers.forEachIndexed { answerIndex, ans ->
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        // Numbers answers only when there are several, e.g. three answers show
                        // "1.", "2.", "3." in a 24dp column; a single answer gets no number.
                        if (qa.answers.size > 1) {
                            Text(
                                "${answerIndex + 1}.",
                                color = TextPrimary,
                                fontSize = 14.sp,
                                lineHeight = 24.sp,
                                modifier = Modifier.width(24.dp)
                            )
                        }
                        // Takes the remaining row width, so long answers wrap beside the number
                        // column.
                        Text(ans, color = TextPrimary, fontSize = 14.sp, lineHeight = 24.sp, modifier = Modifier.weight(1f))
                    }
                    // Spaces consecutive answers but adds nothing after the last one.
                    if (answerIndex != qa.answers.lastIndex) {
                        Spacer(Modifier.height(4.dp))
                    }
                }
                // Adds a 24dp gap between question blocks, skipped after the final item.
                if (index != items.size - 1) Spacer(Modifier.height(24.dp))
            }
            // Leaves room below the last answer when scrolled to the end.
            Spacer(Modifier.height(32.dp))
        }
    }
}
