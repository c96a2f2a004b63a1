/*
 * Builds the app's home UI: a tab host that shows either a scrolling grid of the four built-in
 * training subjects and the user's custom projects, or a profile page, above a bottom bar whose
 * middle "+" opens a create-project dialog. HomeScreen keeps all navigation and dialog state in
 * remembered variables and picks one full screen in a fixed order: open board, question screen,
 * legal page, then the tab host. The rename and create dialogs are composed after that content, so
 * they draw over it. A shared revision counter, bumped after renames and after leaving a board, is
 * passed down so that card titles and previews reload.
 */
package com.app.dxf.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.dxf.R
import com.app.dxf.k23.CustomProject
import com.app.dxf.k23.CustomProjectStore
import com.app.dxf.remote.RemoteState
import com.app.dxf.ui.theme.AccentPrimary
import com.app.dxf.ui.theme.AppBackground
import com.app.dxf.ui.theme.DividerColor
import com.app.dxf.ui.theme.NeutralSurface
import com.app.dxf.ui.theme.OutlineDark
import com.app.dxf.ui.theme.TextPrimary
import com.app.dxf.ui.theme.TextSecondary
import com.app.dxf.ui.theme.TextTertiary
import com.app.dxf.ui.theme.低电仿接Theme

/** 科目二的四个实训科目；id 同时是存档键与资源目录。 */
private val subjectCards = listOf(
    SubjectCard("k21", "K21 电动机单向连续运转接线（带点动控制）"),
    SubjectCard("k22", "K22 三相异步电动机正反运行的接线及安全操作"),
    SubjectCard("k23", "K23 单相电能表带单联开关控制照明灯的安装及接线"),
    SubjectCard("k24", "K24 带熔断器（断路器）、仪表、电流互感器的电动机运行控制电路接线"),
)

/** Custom projects share one scenario folder and differ by save key and supply voltage. */
private const val CUSTOM_SCENARIO_ROOT = "custom"

/**
 * The middle item has no tab, which HomeBottomBar reads as the "+" action rather than a tab
 * switch; the fourth value becomes the item's testTag.
 */
private val bottomNavItems = listOf(
    BottomNavItem(AppTab.Home.label, AppTab.Home.iconRes, AppTab.Home, "nav_home"),
    BottomNavItem("新建", R.drawable.ic_home_add, null, "nav_add"),
    BottomNavItem(AppTab.Profile.label, AppTab.Profile.iconRes, AppTab.Profile, "nav_profile"),
)

/** 应用根：主题、首页，以及远程配置弹窗（更新 > 维护 > 公告）。 */
@Composable
fun MyWebViewScreen() {
    val context = LocalContext.current
    // The cached remote config is read back once, so the dialogs show before the first pull.
    LaunchedEffect(Unit) { RemoteState.loadCache(context) }
    // Read once and kept while the context stays the same, then handed to the remote-config
    // dialogs.
    val versionCode = remember(context) { RemoteState.versionCode(context) }
    // RemoteConfigDialogs is composed after HomeScreen inside the same theme, so any dialog it
    // shows sits above the home content.
    低电仿接Theme {
        HomeScreen()
        RemoteConfigDialogs(versionCode)
    }
}

/** 标题：自定义项目用其名称，科目用改过的名称或默认标题。 */
fun projectDisplayTitle(context: Context, subjectId: String): String {
    // A custom project with this id wins outright: its stored name is returned and the subject
    // rename preferences are never consulted.
    CustomProjectStore.load(context).firstOrNull { it.id == subjectId }?.let { return it.name }
    // An id that is neither a custom project nor a built-in subject falls back to its upper-cased
    // form, e.g. "k99" becomes "K99".
    val fallback = subjectCards.firstOrNull { it.id == subjectId }?.defaultTitle ?: subjectId.uppercase()
    // A rename stored through ProjectPreferences overrides the fallback; without one, the fallback
    // is what comes back.
    return ProjectPreferences.name(context, subjectId, fallback)
}

/**
 * Which legal document fills the screen; HomeScreen keeps it nullable, and null means no legal
 * page is open.
 */
private enum class LegalPage { Privacy, Agreement }

@Composable
private fun HomeScreen() {
    val context = LocalContext.current
    // Starts on Home; only the bottom bar and a confirmed project creation change it.
    var selectedTab by remember { mutableStateOf(AppTab.Home) }
    // When non-null, the board replaces every other screen until its close callback clears it.
    var activeProject by remember { mutableStateOf<ActiveProject?>(null) }
    var qaSubjectId by remember { mutableStateOf<String?>(null) }
    var legalPage by remember { mutableStateOf<LegalPage?>(null) }
    var showFeedback by remember { mutableStateOf(false) }
    // Bumped after a rename or a return from the board, so names and thumbnails reload.
    var revision by remember { mutableIntStateOf(0) }
    // Loaded once on first composition; after that the list changes only through the lists
    // returned by CustomProjectStore.delete and rename, or through a fresh load after create.
    var projects by remember { mutableStateOf(CustomProjectStore.load(context)) }

    // The subject being renamed (null hides that dialog) and its edit buffer, which is prefilled
    // with the current display title.
    var renameSubject by remember { mutableStateOf<SubjectCard?>(null) }
    var renameSubjectText by remember { mutableStateOf("") }
    // State for the create dialog; newProject380 false means the 220 V chip is selected.
    var creating by remember { mutableStateOf(false) }
    var newProjectName by remember { mutableStateOf("") }
    var newProject380 by remember { mutableStateOf(false) }
    // The custom project being renamed (null hides that dialog) and its edit buffer, prefilled
    // with the current name.
    var renameProject by remember { mutableStateOf<CustomProject?>(null) }
    var renameProjectText by remember { mutableStateOf("") }

    // The scenario root is reported to RemoteState before the screen switches; every custom
    // project reports the shared root "custom", so they all count under one key.
    fun open(project: ActiveProject) {
        RemoteState.trackSubject(context, project.scenarioRoot)
        activeProject = project
    }

    // The state is copied into locals so the when branches can smart-cast it to non-null.
    val board = activeProject
    val page = legalPage
    val qaId = qaSubjectId
    // The order sets the priority: an open board hides a pending question or legal page, and the
    // tabs show only when all three are null.
    when {
        board != null -> {
            // Closing both drops the board and bumps revision, so cards re-read previews and names
            // that the board may have changed.
            val close: () -> Unit = {
                activeProject = null
                revision++
            }
            // Registered before the board, so the board's own back handling (teaching) goes first.
            BackHandler(onBack = close)
            // One board composable serves every project; it takes the save key, the asset scenario
            // root, and the supply voltage, which is null for built-in subjects.
            K23Screen(board.subjectId, board.scenarioRoot, board.supplyVoltageV, onBack = close)
        }
        // The question screen gets a callback that clears qaSubjectId, which returns to the tabs.
        qaId != null -> SubjectQaScreen(qaId) { qaSubjectId = null }
        page != null -> {
            // The legal screens have no back handling of their own.
            BackHandler { legalPage = null }
            // A second lambda clears legalPage the same way the BackHandler above does, so the
            // on-screen button and system back lead to the same place.
            if (page == LegalPage.Privacy) {
                PrivacyPolicyScreen { legalPage = null }
            } else {
                UserAgreementScreen { legalPage = null }
            }
        }
        else -> Column(Modifier.fillMaxSize().background(AppBackground)) {
            // weight(1f) gives the tab content all the height the bottom bar leaves.
            Box(Modifier.weight(1f)) {
                if (selectedTab == AppTab.Home) {
                    // Built-in subjects open with their id as both save key and scenario root and
                    // no voltage; custom projects open with their own id as save key, the shared
                    // custom root and their stored voltage. Delete acts at once and replaces the
                    // list with the store's result.
                    HomeTab(
                        revision = revision,
                        projects = projects,
                        onOpenSubject = { open(ActiveProject(it.id, it.id, null)) },
                        onQa = { qaSubjectId = it.id },
                        onRenameSubject = {
                            renameSubject = it
                            renameSubjectText = projectDisplayTitle(context, it.id)
                        },
                        onOpenProject = { open(ActiveProject(it.id, CUSTOM_SCENARIO_ROOT, it.voltageV)) },
                        onRenameProject = {
                            renameProject = it
                            renameProjectText = it.name
                        },
                        onDeleteProject = { projects = CustomProjectStore.delete(context, it.id) },
                    )
                } else {
                    // Privacy and agreement switch the whole screen through legalPage; feedback
                    // only raises a dialog over the profile tab.
                    ProfileScreen(
                        onPrivacy = { legalPage = LegalPage.Privacy },
                        onAgreement = { legalPage = LegalPage.Agreement },
                        onFeedback = { showFeedback = true },
                    )
                }
            }
            // Each "+" press resets the name and voltage first, so the dialog never shows the last
            // entry.
            HomeBottomBar(selectedTab, onTab = { selectedTab = it }, onAdd = {
                newProjectName = ""
                newProject380 = false
                creating = true
            })
        }
    }

    // Composed outside the when, so the feedback dialog overlays whatever screen is current.
    if (showFeedback) FeedbackDialog(onDismiss = { showFeedback = false })

    // Shown while renameSubject is set; confirming saves the trimmed buffer under the subject id
    // and bumps revision so the card title is re-read.
    renameSubject?.let { card ->
        AppAlertDialog(
            title = "重命名",
            onDismiss = { renameSubject = null },
            confirmText = "确定",
            onConfirm = {
                // A blank name is stored as such and reads back as the default title.
                ProjectPreferences.setName(context, card.id, renameSubjectText.trim())
                renameSubject = null
                revision++
            },
        ) {
            Column {
                // The placeholder is the subject's default title, which shows once the field is
                // emptied.
                DialogTextField(renameSubjectText, { renameSubjectText = it }, card.defaultTitle)
                Spacer(Modifier.height(12.dp))
                // A second way out of the dialog: it drops the stored name instead of saving the
                // buffer, then closes and bumps revision like a confirm.
                Text(
                    "恢复默认名称",
                    color = AccentPrimary,
                    fontSize = 13.sp,
                    modifier = Modifier.clickable {
                        ProjectPreferences.clearName(context, card.id)
                        renameSubject = null
                        revision++
                    },
                )
            }
        }
    }

    // Confirming trims the name, maps the toggle to 380 or 220, reloads the whole list from the
    // store and switches to Home, so a project made from the profile tab is visible at once.
    if (creating) {
        AppAlertDialog(
            title = "新建项目",
            onDismiss = { creating = false },
            confirmText = "创建",
            onConfirm = {
                CustomProjectStore.create(context, newProjectName.trim(), if (newProject380) 380 else 220)
                projects = CustomProjectStore.load(context)
                creating = false
                selectedTab = AppTab.Home
            },
        ) {
            Column {
                DialogTextField(newProjectName, { newProjectName = it }, "项目名称")
                Spacer(Modifier.height(14.dp))
                // Both chips read the same boolean, so exactly one of them is selected at any
                // time.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    VoltageChip("220V", selected = !newProject380) { newProject380 = false }
                    VoltageChip("380V", selected = newProject380) { newProject380 = true }
                }
            }
        }
    }

    // The store's rename returns the updated list, which replaces projects directly; revision is
    // bumped as for subject renames.
    renameProject?.let { project ->
        AppAlertDialog(
            title = "重命名项目",
            onDismiss = { renameProject = null },
            confirmText = "确定",
            onConfirm = {
                projects = CustomProjectStore.rename(context, project.id, renameProjectText.trim())
                renameProject = null
                revision++
            },
        ) {
            // The current name doubles as the placeholder when the field is cleared.
            DialogTextField(renameProjectText, { renameProjectText = it }, project.name)
        }
    }
}

/**
 * A single vertically scrolling column: an app title, the subject grid, then the custom-project
 * grid, each under a section header and laid out two cards per row.
 */
@Composable
private fun HomeTab(
    revision: Int,
    projects: List<CustomProject>,
    onOpenSubject: (SubjectCard) -> Unit,
    onQa: (SubjectCard) -> Unit,
    onRenameSubject: (SubjectCard) -> Unit,
    onOpenProject: (CustomProject) -> Unit,
    onRenameProject: (CustomProject) -> Unit,
    onDeleteProject: (CustomProject) -> Unit,
) {
    val context = LocalContext.current
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
    ) {
        Spacer(Modifier.height(12.dp))
        Text("低电仿接", color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        SectionHeader("实训科目")
        // chunked(2) turns the four subjects into two full rows of two.
        subjectCards.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { card ->
                    // The revision key re-reads a renamed title.
                    val title = remember(card.id, revision) { projectDisplayTitle(context, card.id) }
                    // Built-in cards use the subject id for both save key and scenario root, carry
                    // no voltage badge, and offer a question screen and a rename in their menu.
                    ProjectCard(
                        title = title,
                        subjectId = card.id,
                        scenarioRoot = card.id,
                        supplyVoltageV = null,
                        revision = revision,
                        menu = listOf("问答" to { onQa(card) }, "重命名" to { onRenameSubject(card) }),
                        modifier = Modifier.weight(1f),
                        onClick = { onOpenSubject(card) },
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
        }
        SectionHeader("自定义项目")
        // The empty hint appears only with no custom projects; the loop below then draws nothing.
        if (projects.isEmpty()) {
            Text("点击下方 + 新建项目", color = TextTertiary, fontSize = 13.sp)
        }
        // Custom cards show their voltage as a badge and point at the shared custom root; their
        // menu offers rename and delete.
        projects.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { project ->
                    ProjectCard(
                        title = project.name,
                        badge = "${project.voltageV}V",
                        subjectId = project.id,
                        scenarioRoot = CUSTOM_SCENARIO_ROOT,
                        supplyVoltageV = project.voltageV,
                        revision = revision,
                        menu = listOf("重命名" to { onRenameProject(project) }, "删除" to { onDeleteProject(project) }),
                        modifier = Modifier.weight(1f),
                        onClick = { onOpenProject(project) },
                    )
                }
                // An odd last card keeps its half width.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
            Spacer(Modifier.height(12.dp))
        }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * A header puts 16 dp above its text and 10 dp below it, which is the spacing between the grids.
 */
@Composable
private fun SectionHeader(text: String) {
    Spacer(Modifier.height(16.dp))
    Text(text, color = TextSecondary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    Spacer(Modifier.height(10.dp))
}

/** 一张卡片：缩略图、标题、计数与“更多”菜单。 */
@Composable
private fun ProjectCard(
    title: String,
    subjectId: String,
    scenarioRoot: String,
    supplyVoltageV: Int?,
    revision: Int,
    menu: List<Pair<String, () -> Unit>>,
    modifier: Modifier = Modifier,
    badge: String? = null,
    onClick: () -> Unit,
) {
    // Keyed by revision, so a bumped revision yields a fresh preview; it can be null, and then the
    // counts are left out.
    val preview = rememberProjectPreview(subjectId, scenarioRoot, supplyVoltageV, revision)
    // Each card keeps its own menu flag, so only the tapped card's menu opens.
    var menuOpen by remember { mutableStateOf(false) }
    // The clip comes before clickable, so the touch ripple stays inside the rounded corners.
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(0.5.dp, OutlineDark),
        modifier = modifier.clip(RoundedCornerShape(16.dp)).clickable(onClick = onClick),
    ) {
        Column {
            // One aspect for every card keeps the grid rows even; the preview fits itself inside.
            ProjectPreviewCanvas(preview, Modifier.fillMaxWidth().aspectRatio(4f / 3f))
            Row(Modifier.padding(start = 10.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(title, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // For example, a preview with 3 instances and 5 of 12 terminals connected
                    // gives "元件 3 · 接线端子 5/12"; with no preview the counts are "".
                    val counts = preview?.let { "元件 ${it.instanceCount} · 接线端子 ${it.connectedTerminals}/${it.totalTerminals}" } ?: ""
                    // Missing or empty parts are dropped before joining, so a 380 V custom card
                    // with no preview shows only "380V", and a subject card with no preview shows
                    // an empty line.
                    Text(listOfNotNull(badge, counts).filter { it.isNotEmpty() }.joinToString(" · "), color = TextTertiary, fontSize = 11.sp)
                }
                Box {
                    IconButton(onClick = { menuOpen = true }) {
                        Icon(painterResource(R.drawable.ic_home_more), contentDescription = "更多", tint = TextSecondary, modifier = Modifier.size(20.dp))
                    }
                    // Each entry closes the menu before running its action.
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        menu.forEach { (label, action) ->
                            DropdownMenuItem(text = { Text(label) }, onClick = {
                                menuOpen = false
                                action()
                            })
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws three equal-width items above the navigation-bar inset; a tap gives a haptic tick and then
 * switches tab or starts creation.
 */
@Composable
private fun HomeBottomBar(selected: AppTab, onTab: (AppTab) -> Unit, onAdd: () -> Unit) {
    val view = LocalView.current
    Column(Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding()) {
        HorizontalDivider(color = DividerColor)
        Row(Modifier.fillMaxWidth().height(60.dp), verticalAlignment = Alignment.CenterVertically) {
            bottomNavItems.forEach { item ->
                val tint = if (item.tab == null || item.tab == selected) TextPrimary else TextTertiary
                Column(
                    Modifier.weight(1f).fillMaxSize().testTag(item.testTag).clickable {
                        view.hapticTick()
                        // An item without a tab is the "+" action.
                        item.tab?.let(onTab) ?: onAdd()
                    },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // Only the "+" item gets a content description and the larger 30 dp icon,
                    // because it has no text label; tab items show their label as text below a 22
                    // dp icon.
                    Icon(painterResource(item.iconRes), contentDescription = item.label.takeIf { item.tab == null }, tint = tint,
                        modifier = Modifier.size(if (item.tab == null) 30.dp else 22.dp))
                    if (item.tab != null) Text(item.label, color = tint, fontSize = 11.sp)
                }
            }
        }
    }
}

/** “我的”页：应用信息与隐私政策、用户协议、问题反馈入口。 */
@Composable
private fun ProfileScreen(onPrivacy: () -> Unit, onAgreement: () -> Unit, onFeedback: () -> Unit) {
    val context = LocalContext.current
    val versionName = remember(context) { RemoteState.versionName(context) }
    Column(Modifier.fillMaxSize().statusBarsPadding().padding(16.dp)) {
        Text("我的", color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        Surface(shape = RoundedCornerShape(16.dp), color = NeutralSurface, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Text("低电仿接", color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text("版本 $versionName", color = TextTertiary, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(16.dp))
        Surface(shape = RoundedCornerShape(16.dp), color = NeutralSurface, modifier = Modifier.fillMaxWidth()) {
            Column {
                ProfileLink("隐私政策", onPrivacy)
                HorizontalDivider(color = DividerColor)
                ProfileLink("用户协议", onAgreement)
                HorizontalDivider(color = DividerColor)
                ProfileLink("问题反馈", onFeedback)
            }
        }
    }
}

@Composable
private fun ProfileLink(label: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label take the spare width, which pushes the chevron to the right
        // edge.
        Text(label, color = TextPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text("›", color = TextTertiary, fontSize = 20.sp)
    }
}

/**
 * A pill-shaped toggle: the 999 dp corner radius is larger than half the chip's height, so the
 * ends come out fully round.
 */
@Composable
private fun VoltageChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = if (selected) AccentPrimary else NeutralSurface,
        modifier = Modifier.clip(RoundedCornerShape(999.dp)).clickable(onClick = onClick),
    ) {
        Text(label, color = if (selected) Color.White else TextSecondary, fontSize = 14.sp,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp))
    }
}

/**
 * A single-line field with a hint and an underline, used by every dialog on this screen.
 */
@Composable
private fun DialogTextField(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    Column {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = TextPrimary, fontSize = 15.sp),
            decorationBox = { inner ->
                if (value.isEmpty()) Text(placeholder, color = TextTertiary, fontSize = 15.sp, maxLines = 1)
                inner()
            },
        )
        Spacer(Modifier.height(8.dp))
        // The divider stands in for a text-field underline, since BasicTextField draws no border
        // of its own.
        HorizontalDivider(color = OutlineDark)
    }
}
