/*
 * Renders two fixed legal texts, a privacy policy and a user agreement, each as a full screen.
 * Each public screen function passes a title, a back callback and a content lambda to
 * LegalContent. LegalContent wraps that lambda in a Scaffold with a dark top bar and a scrolling,
 * padded Column. The content functions then emit a fixed run of SectionTitle, Para and Bullet
 * calls that stack inside that Column. Each helper begins with its own Spacer, so the gaps between
 * items come only from the order of the calls. The content functions keep no state and rely on
 * that Column for stacking, scrolling and padding.
 */
package com.app.dxf.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ─── 隐私政策 ────────────────────────────────────────────────────────────

/**
 * 隐私政策内容
 */
@Composable
fun privacyPolicyContent() {
    // 引言
    SectionTitle("引言")
    Para(
        "感谢您使用低电仿接（以下简称\u201C本软件\u201D）。本软件是一款面向低压电工证实操考试科目二（K21-K24）学员的仿真接线训练工具。我们深知个人信息对您的重要性，并始终致力于保护您的信息安全。本隐私政策将向您清晰说明我们如何收集、使用和保护您的相关信息，请您仔细阅读。"
    )

    // 一、我们收集的信息
    SectionTitle("一、我们收集的信息")
    // Subsection headings like this one go through Para, not SectionTitle, so they get body size
    // and normal weight and no divider line.
    Para("1.1 设备与使用信息")
    Para("为确保软件正常运行并提供更好的服务体验，本软件会收集以下信息：")
    Bullet("设备信息：设备型号、操作系统版本、设备唯一标识符等，用于用户识别与数据统计。")
    Bullet("使用数据：功能使用频率、训练时长、操作记录等，用于后台仪表盘统计与服务优化。")
    Bullet("网络状态信息：用于判断设备联网状态，以支持公告获取、版本检测等功能。")
    Para("上述信息不包含您的个人身份信息（姓名、手机号、身份证号等），且仅用于服务提供与改进。")

    Para("1.2 当前不收集的信息")
    Bullet("不收集您的个人身份信息（如姓名、手机号、身份证号、家庭地址等）。")
    Bullet("不访问您的通讯录、相册、地理位置、摄像头、麦克风等系统敏感权限。")
    Bullet("不包含任何第三方 SDK（如第三方统计分析、广告推送等）。")

    Para("1.3 未来商业模式说明")
    Para("我们计划在未来版本中开启商业模式，届时可能会新增收集您的手机号码等信息，以便为您提供账号注册、会员服务、订单管理等增值功能。当商业模式上线时，我们将在您首次使用相关功能前，以弹窗等显著方式明确告知收集信息的类型、目的及使用方式，并重新征得您的同意。在此之前，本软件保持当前信息收集策略不变。")

    // 二、后台管理系统与数据传输
    SectionTitle("二、后台管理系统与数据传输")
    Para("我们通过自有 Admin 后台管理系统对软件进行运营管理，涉及以下数据传输场景：")
    Bullet("用户统计：设备信息与使用数据将上传至后台，用于生成仪表盘、用户活跃度分析等运营统计。")
    Bullet("系统公告：后台发布的通知公告将推送至您的客户端，公告内容不包含您的个人信息。")
    Bullet("版本检测：软件启动时联网检测是否有新版本，以支持版本更新功能。")
    Para("上述数据传输采用安全加密方式，服务器部署于安全环境中，我们采取合理措施防止数据泄露。")

    // 三、本地存储
    SectionTitle("三、本地存储")
    Para("本软件在您的设备本地存储以下数据：")
    Bullet("项目数据：您创建的实训项目（包括元件布局、接线方案、项目名称等）。")
    Bullet("训练进度：各科目（K21-K24）的训练进度与操作记录。")
    Bullet("偏好设置：软件配置偏好等本地设置信息。")
    Para("上述本地存储数据与上传至后台的统计数据相互独立。您可以通过系统\u201C设置 → 应用管理 → 低电仿接 → 清除数据\u201D随时删除所有本地存储数据。")

    // 四、数据安全
    SectionTitle("四、数据安全")
    Para("我们采用合理的技术手段（包括数据加密传输、服务器安全防护、访问权限控制等）保护您的信息，防止未经授权的访问、使用或泄露。同时建议您妥善保管您的设备，设置设备锁屏密码。")

    // 五、权限说明
    SectionTitle("五、权限说明")
    Para("本软件当前版本仅申请网络访问权限，用于公告获取、版本检测及后台数据统计，不申请其他系统敏感权限。")

    // 六、隐私政策更新
    SectionTitle("六、隐私政策更新")
    Para("我们可能根据功能迭代或法律法规要求适时更新本隐私政策。当政策发生重大变更时（尤其是未来商业模式开启导致信息收集范围变化时），我们将通过软件内弹窗或公告等显著方式通知您。建议您定期查阅本政策以了解最新内容。")

    // 七、联系我们
    SectionTitle("七、联系我们")
    Para("如您对本隐私政策有任何疑问、意见或建议，可通过以下方式联系我们：")
    Para("官方网站：www.legal-info.example")
    Para("联系邮箱：support@mail.example")

    // This 12 dp spacer plus Para's own 6 dp leaves 18 dp above the closing line, setting it apart
    // from the contact lines above.
    Spacer(Modifier.height(12.dp))
    Para("更新日期：2026 年 9 月 30 日")

    // This trailing 32 dp adds to LegalContent's 20 dp bottom padding, so 52 dp of blank space
    // follow the last line when scrolled to the end.
    Spacer(Modifier.height(32.dp))
}

/**
 * Navigation stays with the caller: onBack is invoked only by the top bar's back button and is not
 * otherwise used here.
 */
@Composable
fun PrivacyPolicyScreen(onBack: () -> Unit) =
    LegalContent("隐私政策", onBack) { privacyPolicyContent() }

// ─── 用户协议 ────────────────────────────────────────────────────────────

/**
 * 用户协议内容
 */
@Composable
fun userAgreementContent() {
    // 引言
    SectionTitle("引言")
    Para(
        "欢迎使用低电仿接（以下简称\u201C本软件\u201D）。本协议是您与低电仿接开发团队（以下简称\u201C我们\u201D）之间就您使用本软件所订立的具有法律约束力的协议。请您务必仔细阅读并充分理解本协议的全部条款，特别是免责声明及服务中断相关条款。如您不同意本协议的任何内容，请立即停止安装或使用本软件。一旦您安装或使用本软件，即视为您已阅读、理解并同意接受本协议的全部条款。"
    )

    // 一、软件定位与说明
    SectionTitle("一、软件定位与说明")
    Para("1.1 本软件是专为低压电工证实操考试科目二（K21-K24）学员设计的线上仿真接线训练工具，旨在辅助学员进行电路接线练习与考前训练。")
    Para("1.2 本软件目前支持以下实训科目：")
    Bullet("K21 — 电动机单向连续运转接线（带点动控制）")
    Bullet("K22 — 三相异步电动机正反运行的接线及安全操作")
    Bullet("K23 — 单相电能表带单联开关控制照明灯的安装及接线")
    Bullet("K24 — 带熔断器（断路器）、仪表、电流互感器的电动机运行控制电路接线")
    Para("1.3 本软件中的电气设备元件仅包含上述 K21-K24 科目所涉及的元件类型，未包含其他考试科目或实际电气工程中可能使用但上述科目不涉及的元件。用户应以官方考试大纲和培训教材为准全面备考。")

    // 二、仿真声明
    SectionTitle("二、仿真声明")
    Para("2.1 本软件的仿真功能是对低压电工实操考试科目二 K21-K24 场景的大致模拟，旨在帮助学员理解电路原理和接线逻辑。由于技术条件和移动设备性能的限制，本软件无法做到每个细节、每个缝隙都与真实电气设备完全一致。")
    Para("2.2 仿真结果（包括但不限于接线正确性判断、电路状态显示、能耗计算等）仅供学习参考，不构成任何形式的电气工程设计、施工指导或安全认证依据。仿真环境中通过的操作，并不能直接等同于真实电气环境中的熟练操作能力。")
    Para("2.3 用户在实际电气操作或考试中，应严格遵循国家电气安全规范、考试规程及相关标准，并以真实设备操作训练为主、本软件仿真训练为辅。")

    // 三、后台服务与公告系统
    SectionTitle("三、后台服务与公告系统")
    Para("3.1 本软件通过 Admin 后台管理系统进行运营管理，可能涉及以下服务：")
    Bullet("公告推送：我们将通过后台发布系统公告（包括但不限于软件更新通知、考试资讯、重要功能变更等），公告内容将推送至您的客户端。")
    Bullet("用户统计：后台仪表盘将统计用户的设备信息与使用数据，用于分析用户活跃度、功能使用趋势等运营指标，以持续改进软件服务质量。")
    Para("3.2 公告内容由我们管理发布，我们不对因公告延迟接收、未读或误解给您造成的任何影响承担责任。")

    // 四、软件更新与版本管理
    SectionTitle("四、软件更新与版本管理")
    Para("4.1 版本检测：本软件启动时将联网检测最新版本信息。")
    Para("4.2 更新方式：当检测到新版本时，我们可能通过以下方式提供更新：")
    Bullet("软件内冷更新：在软件内下载新版本安装包（APK），用户确认后安装完成更新。")
    Bullet("官方网站下载：用户可前往官方网站 www.legal-info.example 手动下载最新版本。")
    Para("4.3 我们强烈建议您及时更新至最新版本，以获得最佳使用体验和安全保障。因使用旧版本导致的兼容性问题或功能异常，我们不承担责任。")
    Para("4.4 我们保留因版本升级而调整、新增或移除部分功能的权利。")

    // 五、服务维护与中断
    SectionTitle("五、服务维护与中断")
    Para("5.1 我们可能因以下原因暂停或限制本软件的部分或全部服务：")
    Bullet("系统维护：定期或紧急的后台服务器维护、升级。")
    Bullet("强制维护：因安全漏洞、重大故障或其他紧急情况需要立即处理的维护操作。")
    Bullet("不可抗力：自然灾害、网络攻击、政策法规变更等超出我们合理控制范围的因素。")
    Para("5.2 对于计划性维护，我们将尽可能通过公告提前通知您。对于紧急强制维护，我们保留立即中断服务的权利，并在恢复后通过公告说明原因。")
    Para("5.3 因维护或服务中断导致的任何损失（包括但不限于训练数据丢失、使用不便等），我们不承担责任，但将在合理时间内尽力恢复服务。")

    // 六、知识产权声明
    SectionTitle("六、知识产权声明")
    Para("6.1 本软件（包括但不限于程序代码、界面设计、图标、元件图形、电路仿真算法、后台管理系统、文档及配套资源）的全部知识产权归开发团队所有，受《中华人民共和国著作权法》《计算机软件保护条例》等相关法律法规保护。")
    Para("6.2 未经我们书面许可，您不得对软件进行反向工程、反编译、反汇编、修改、翻译、复制、传播、出租、出售或以其他任何方式试图获取软件源代码。")

    // 七、用户行为规范
    SectionTitle("七、用户行为规范")
    Para("您在使用本软件时，应遵守以下规范：")
    Bullet("本软件仅供低压电工证考试学习与训练使用，不得用于任何实际电气施工操作。")
    Bullet("不得利用本软件从事任何违反法律法规、危害网络安全或侵犯他人合法权益的活动。")
    Bullet("不得以任何方式复制、传播、出租、出售本软件的全部或部分内容。")
    Bullet("不得对后台服务器进行恶意攻击、数据抓取、反向工程或其他危害系统安全的行为。")
    Bullet("对于本软件中未包含的电气元件或考试科目，请以官方考试大纲和培训教材为准，勿仅依赖本软件备考。")

    // 八、免责声明
    SectionTitle("八、免责声明")
    Para("8.1 本软件按\u201C现状\u201D提供，不附带任何形式的明示或默示担保，包括但不限于适销性、特定用途适用性及不侵权的担保。")
    Para("8.2 因本软件为仿真训练工具，并非真实的电气操作环境，用户须明确知悉仿真与实际操作之间的差异。在真实的电气环境中进行任何操作，均须由持有相应资质的专业人员按照规范执行。")
    Para("8.3 在任何情况下，我们均不对因使用或无法使用本软件而产生的任何直接、间接、附带、特殊或后果性损害承担责任，包括但不限于考试未通过、操作失误导致的人身伤害或财产损失、数据丢失、服务中断等，即使我们已被告知发生此类损害的可能性。")
    Para("8.4 本软件的考试题目及评分标准可能与实际考试存在差异，最终考试结果以官方评定为准。")

    // 九、协议修改
    SectionTitle("九、协议修改")
    Para("我们保留随时修改本协议的权利。修改后的协议将通过软件内公告或版本更新等方式予以公布。如您继续使用本软件，即视为您同意并接受修改后的协议。如您不同意修改后的协议，您应停止使用本软件并卸载。")

    // 十、适用法律
    SectionTitle("十、适用法律")
    Para("本协议的订立、执行、解释及争议解决均适用中华人民共和国法律。因本协议产生的或与本协议有关的争议，双方应友好协商解决；协商不成的，任何一方均有权向有管辖权的人民法院提起诉讼。")

    // 十一、联系我们
    SectionTitle("十一、联系我们")
    Para("如您对本协议有任何疑问或建议，请通过以下方式联系我们：")
    Para("官方网站：www.legal-info.example")
    Para("联系邮箱：support@mail.example")

    // Same closing layout as the privacy policy: 18 dp above this line and 52 dp of trailing space
    // once the column padding is counted.
    Spacer(Modifier.height(12.dp))
    Para("生效日期：2026 年 9 月 30 日")

    Spacer(Modifier.height(32.dp))
}

/**
 * Same wiring as PrivacyPolicyScreen, with only the title and content lambda swapped.
 */
@Composable
fun UserAgreementScreen(onBack: () -> Unit) =
    LegalContent("用户协议", onBack) { userAgreementContent() }

// ─── 共享子组件 ──────────────────────────────────────────────────────────

private val scrim = Color(0xFF14171C)
/**
 * TextPrimary colours section titles and paragraphs; TextSecondary is used only by Bullet, so list
 * items render in a lighter grey than body text.
 */
private val TextPrimary = Color(0xFF1A2029)
private val TextSecondary = Color(0xFF4A5568)

/**
 * OptIn is needed because Material3 marks TopAppBar experimental. The bar is filled with the dark
 * scrim colour, so the title and back glyph are drawn white for contrast.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LegalContent(
    title: String,
    onBack: () -> Unit,
    content: @Composable () -> Unit
) {
    // Modifier order matters here. Scaffold's padding comes first, so content starts below the top
    // bar. verticalScroll follows, and the 24/20 dp inset after it lies inside the scrolled
    // content, so it scrolls away with the text instead of framing the viewport.
    // rememberScrollState keeps the position across recompositions.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Medium)
                },
                navigationIcon = {
                    IconButton(onClick = onBack) { backArrowIcon() }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = scrim)
            )
        },
        containerColor = Color.White
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 20.dp)
        ) { content() }
    }
}

@Composable
private fun SectionTitle(text: String) {
    // Every section opens with 20 dp. The first title in each document therefore sits 40 dp below
    // the content area's top: 20 dp of column padding plus this spacer.
    Spacer(Modifier.height(20.dp))
    Text(text, color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    // The divider sits 8 dp under the title and 12 dp above what follows; with Para's own 6 dp,
    // the first paragraph starts 18 dp below the line.
    HorizontalDivider(
        Modifier.padding(top = 8.dp, bottom = 12.dp), thickness = 1.dp,
        color = Color(0xFFE2E8F0)
    )
}

@Composable
private fun Para(text: String) {
    // Consecutive paragraphs are spaced by this 6 dp alone. The 24 sp line height spreads out the
    // wrapped lines of the long paragraphs.
    Spacer(Modifier.height(6.dp))
    Text(text, color = TextPrimary, fontSize = 14.sp, lineHeight = 24.sp)
}

@Composable
private fun Bullet(text: String) {
    // Bullets use a tighter 4 dp gap and 22 sp line height than paragraphs, so a list reads as one
    // block under its lead-in paragraph.
    Spacer(Modifier.height(4.dp))
    // The indent is made of leading spaces and a dot within the string, not padding, so wrapped
    // lines of a bullet return to the column's left edge rather than aligning under the text.
    Text("  •  $text", color = TextSecondary, fontSize = 14.sp, lineHeight = 22.sp)
}

/**
 * 协议文档使用的后退箭头图标（Text 实现）
 */
@Composable
fun backArrowIcon() {
    // The arrow is a plain character rather than an icon resource, shifted up by 1 dp. Unlike the
    // private helpers in this file, it is public.
    Text(
        text = "‹",
        color = Color.White,
        fontSize = 28.sp,
        modifier = Modifier.offset(y = (-1).dp)
    )
}
