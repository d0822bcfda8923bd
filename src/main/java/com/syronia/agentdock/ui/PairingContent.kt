/*
 * Renders a pairing screen where the user types a six-character code, sees an optional hint and a
 * device name, and reads three numbered setup steps. PairingContent holds no state of its own: the
 * caller owns pairCode, gets every edit through onPairCodeChange and passes the new value back in,
 * so the field only changes when the caller recomposes with it. Both ways of submitting, the
 * keyboard Done action and the button, call onPair only while the code length is exactly 6.
 * PairingStep draws each numbered row inside the steps card.
 */
package com.syronia.agentdock.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun PairingContent(
    modifier: Modifier,
    deviceName: String,
    pairCode: String,
    enabled: Boolean,
    hint: String?,
    onPairCodeChange: (String) -> Unit,
    onPair: () -> Unit,
) {
    // The handler is read here in composable scope because a CompositionLocal cannot be read
    // inside the plain click lambda that later calls openUri.
    val uriHandler = LocalUriHandler.current

    // imePadding shrinks the list while the soft keyboard is open, so the code field and button
    // can be scrolled into view instead of sitting under the keyboard.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .imePadding(),
        contentPadding = PaddingValues(
            start = 20.dp,
            top = AgentDockSpacing.lg,
            end = 20.dp,
            bottom = AgentDockSpacing.xl,
        ),
        verticalArrangement = Arrangement.spacedBy(AgentDockSpacing.lg),
    ) {
        item {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(AgentDockSpacing.sm),
            ) {
                Text(
                    text = "Agent Dock",
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    text = "连接 Mac",
                    style = MaterialTheme.typography.headlineMedium,
                )
                Text(
                    text = "输入 6 位配对码，授权这台 Android 设备加入。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        item {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(AgentDockSpacing.md),
            ) {
                // Edits reach the caller unfiltered. The NumberPassword keyboard shows a numeric
                // pad and masks the input, but pasted text can still contain any characters, so
                // length 6 does not guarantee six digits.
                OutlinedTextField(
                    value = pairCode,
                    onValueChange = onPairCodeChange,
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    enabled = enabled,
                    label = { Text("配对码") },
                    placeholder = { Text("000000") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    keyboardActions = KeyboardActions(onDone = { if (pairCode.length == 6) onPair() }),
                )
                // With a null hint no Text is emitted, so spacedBy adds no gap for it and the
                // button moves up.
                hint?.let {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The button needs both the caller's enabled flag and a six-character code. For
                // example, with enabled true and "123456" it is active, but after deleting one
                // character it greys out.
                PrimaryButton(
                    text = "完成配对",
                    enabled = enabled && pairCode.length == 6,
                    onClick = onPair,
                )
                Text(
                    text = deviceName,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        item {
            // The steps card is static text; only the first step reacts to taps.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface,
                contentColor = MaterialTheme.colorScheme.onSurface,
                shape = MaterialTheme.shapes.large,
                tonalElevation = 0.dp,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.inverseSurface),
            ) {
                Column {
                    PairingStep(
                        number = "1",
                        title = "在 Mac 上安装 Agent Dock",
                        subtitle = "维护桥接、后台进程和配对码",
                        onClick = { uriHandler.openUri("https://downloads.example/agent-dock") },
                    )
                    HorizontalDivider(color = MaterialTheme.colorScheme.inverseSurface)
                    PairingStep(
                        number = "2",
                        title = "打开 App 生成配对码",
                        subtitle = "菜单栏、Dock 或 Finder 都能打开",
                    )
                    HorizontalDivider(color = MaterialTheme.colorScheme.inverseSurface)
                    PairingStep(
                        number = "3",
                        title = "输入 6 位配对码",
                        subtitle = "配对码在 Mac 上显示",
                    )
                }
            }
        }
    }
}

/**
 * Draws one step row with a numbered badge, a title over a subtitle, and an optional trailing
 * label. Clickable is applied before padding, so the touch and ripple area covers the whole padded
 * row. With onClick null, an empty Modifier is chained instead and the row is not focusable or
 * clickable.
 */
@Composable
private fun PairingStep(
    number: String,
    title: String,
    subtitle: String,
    label: String? = null,
    onClick: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = AgentDockSpacing.md, vertical = AgentDockSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AgentDockSpacing.sm),
    ) {
        Surface(
            modifier = Modifier.size(32.dp),
            color = MaterialTheme.colorScheme.primaryContainer,
            shape = MaterialTheme.shapes.small,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text(
                    text = number,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }

        // weight(1f) lets the text column take all width left after the fixed 32.dp badge, which
        // pushes any label to the row's end edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(text = title, style = MaterialTheme.typography.bodyLarge)
            Text(
                text = subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // When label is null nothing is added, so the text column extends to the row's end
        // padding.
        if (label != null) {
            Text(
                text = label,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
