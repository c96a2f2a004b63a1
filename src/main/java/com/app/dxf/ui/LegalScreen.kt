package com.app.dxf.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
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

private val privacyPolicyContent: @Composable () -> Unit = {
    Para("开发者：Sample Labs\n联系邮箱：support@mail.example")

    SectionTitle("一、数据控制者与受理方式")
    Bullet("本应用由 Sample Labs 开发并运营。")
    Bullet("您可随时通过上述邮箱联系我们，提出访问、更正、删除或撤回同意请求。")
    Bullet("如收到相关法律来函或执法请求，我们不会主动配合获取用户数据，除非有涉及您生命、健康或财产安全的重大紧急情况。")

    SectionTitle("二、收集的信息")
    Bullet("权限完整性：应用仅请求「相机」权限，且仅用于实时拍摄您的柔性板正面照片。相机画面仅在本地处理，不会被上传、存储或分析。")
    Bullet("网络信息：当您使用「上传照片自动识别」功能时，应用会读取网络状态以判断是否可用。此为一次性校验，不收集或留存任何网络标识信息。")
    Bullet("处理的数据：您拍摄的手机柔性板照片、载入的 DXF 工程文件，全部在本地设备完成检测与比对。我们不读取、不上传、不留存您的设备标识（IMEI、Android ID、广告 ID 等）。")
    Bullet("图片存储策略：您手动触发「上传照片自动识别」后，照片会经过压缩后上传至云端处理。上传后立即删除本地压缩文件，服务器端图片在处理完成后两分钟内自动删除，不作持久化留存。")

    SectionTitle("三、数据的传输")
    Bullet("本应用的核心检测功能（孔位比对、参数调整等）完全在您的设备上运行。")
    Bullet("仅当您主动选择「上传照片自动识别」时，图片才会被上传至我们的检测服务（https://service.example/search）。传输采用 HTTPS 加密，传输完成后服务器端图片在处理完成后两分钟内自动删除，不作持久化留存。")

    SectionTitle("四、联系我们")
    Bullet("如需求助、报告问题或提起申诉，请通过 support@mail.example 联系我们。基于对本应用进行有效管理及为您更好提供服务的目的，我们有理由和必要从第三方获取来源合法的与本应用业务运营相关的信息。")
}

/**
 * Both legal screens share one layout, so they differ only in title and body.
 */
@Composable
fun PrivacyPolicyScreen(onBack: () -> Unit) =
    LegalContent("隐私政策", onBack, privacyPolicyContent)

// ─── 用户协议 ────────────────────────────────────────────────────────────

private val userAgreementContent: @Composable () -> Unit = {
    Para("Sample Labs 用户协议\n\n期待本协议可以引导您一步一步的使用本应用。在您使用本产品前，请务必审慎阅读、充分理解各条款内容。")

    SectionTitle("一、本协议适用范围")
    Para("此套条款适用于 Sample Labs 软件，包括开发商互联网渠道提供的服务，以及通过该渠道下载的所有 Sample Labs 应用程序。")

    SectionTitle("二、服务提供商")
    Para("服务提供商 Sample Labs（开发者邮箱：support@mail.example）")
    Bullet("Sample Labs 软件具有进行 DXF 比对服务的权利及能力。")

    SectionTitle("三、使用规范")
    Bullet("当您使用后或下载安装本软件，即表示您同意使用本软件收集、存储、传输、处理和展示相关的您的任何必要的地点、与相关设备及使用权信息，使用用于 DXF 比对服务。")
    Bullet("对于上述提及的相关信息，我们会 保存至服务器端，并根据相关法律法规规定在一定期限内进行妥善保管，除司法机关依照合法程序提请的调查，开发者不会对他人披露您的任何必要信息。")
    Bullet("公司保证提供本产品及相关服务符合国家相关法律法规要求。")
    Bullet("上述法律规定和政策公告管理规则已成为本协议的构件，均以引用方式并入本协议当中，与本协议具有同等效力。")
    Bullet("在本协议规定的情况下本公司可随时修改法律规定和政策公告规则，并且有权不给予任何形式的单独通知。")
    Bullet("在您使用本产品和/或服务时如有违反国家法律法规和国家相关政策规定的行为，本公司有权立即终止对您提供部分或全部产品和/或服务。")

    SectionTitle("四、服务变更、中断或终止")
    Bullet("鉴于软件随着网络的发展，公司有可能对本产品的功能和版本号进行变更或升级。您应同意公司有权不经提前通知而修改和/或终止本产品和/或服务或本产品和/或服务的任何部分。")
    Bullet("如发生下列任何一种情形，公司可立即终止向您提供该产品和/或服务：")
    Bullet("• 您违反本协议、法律法规、国家相关政策规定的。")
    Bullet("• 因不可抗力因素导致公司无法继续向您提炼产品和/或服务的。")
    Bullet("公司保留不经提供变更本产品和/或服务功能的权利。如出现任何程序缺陷、技术障碍或受到法律介入等情况，限从维护本产品和/或服务正常有序运行的需要，公司有权限修改、中断或停止向您提供全部或部分产品和/或服务，而无须事先征得您的同意。")
    Bullet("除为维护系统正常有序运行需要修改、中断或停止向您提供产品和/或服务外，公司将尽最大努力以公告的形式事先通知您。")

    SectionTitle("五、知识产权")
    Bullet("（一）本产品的知识产权。您无法经由一般网络浏览器取得 SOURCE CODE。Sample Labs 所有，受到有关财产权及著作权法律及国际条约的保护，任何美国、中国大陆或者国家有管辖权的其他国家所公布之有关法律，以下参称为中华人民共和国相关知识产权法律及条约。")
    Bullet("（二）许可使用权限。凡是团队或自然人只要在一般网络浏览器或本产品和/或服务内其内容以阅览、链接方式进行使用或合并在个人或者应用程序浏览器附加功能，即视为同意上述开发商的声明。")
}

@Composable
fun UserAgreementScreen(onBack: () -> Unit) =
    LegalContent("用户协议", onBack, userAgreementContent)

// ─── 共享子组件 ──────────────────────────────────────────────────────────

private val scrim = Color(0xFF14171C)
private val TextPrimary = Color(0xFF1A2029)
private val TextSecondary = Color(0xFF4A5568)

/**
 * TopAppBar is marked experimental in Material3, so this opt-in is required to call it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LegalContent(
    title: String,
    onBack: () -> Unit,
    content: @Composable () -> Unit
) {
    // The Scaffold insets go on before verticalScroll so the scrolling area starts below the top
    // bar. The 24/20 dp margins come after the scroll, so they sit inside the scrolled content and
    // move with the text.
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

/**
 * Each helper emits sibling nodes straight into the caller's Column, so the order of calls is the
 * reading order.
 */
@Composable
private fun SectionTitle(text: String) {
    // The gap sits above the title, so a section that opens a body also starts 20 dp down.
    Spacer(Modifier.height(20.dp))
    Text(text, color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    // The divider's 12 dp bottom padding plus the next item's own spacer sets the gap under each
    // heading.
    HorizontalDivider(
        Modifier.padding(top = 8.dp, bottom = 12.dp), thickness = 1.dp,
        color = Color(0xFFE2E8F0)
    )
}

@Composable
private fun Para(text: String) {
    Spacer(Modifier.height(6.dp))
    // A 24 sp line height on 14 sp text keeps multi-line paragraphs, including embedded newlines,
    // widely spaced.
    Text(text, color = TextPrimary, fontSize = 14.sp, lineHeight = 24.sp)
}

@Composable
private fun Bullet(text: String) {
    Spacer(Modifier.height(4.dp))
    // The marker is part of the string, so wrapped lines start at the column edge, not under the
    // marker.
    Text("  •  $text", color = TextSecondary, fontSize = 14.sp, lineHeight = 22.sp)
}
