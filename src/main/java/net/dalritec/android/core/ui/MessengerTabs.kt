/*
 * Places a bottom tab bar for the messenger sections under a screen's content, or shows the
 * content alone when no section is given. MessengerTabFrame stacks the content above
 * MessengerNavigation in a column. MessengerNavigation draws one selectable tab for each
 * MessengerSection entry and reports taps through onSelected. No selection state is held here: the
 * highlighted tab is whatever section the caller passes in, so the caller must pass the new
 * section back after a tap.
 */
package net.dalritec.android.core.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.PeopleOutline
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.dalritec.android.R

@Composable
fun MessengerTabFrame(section: MessengerSection?, onSelected: (MessengerSection) -> Unit, content: @Composable () -> Unit) {
    // With a null section there is no bar and no inset is consumed, so the content itself must
    // handle the navigation bar inset.
    if (section == null) {
        content()
        return
    }
    // The content Box has weight 1f, so it gets all the height left once the bar has been
    // measured, which keeps the bar at the bottom.
    Column(Modifier.fillMaxSize()) {
        // The navigation bar below pads for the system navigation inset, so the page
        // content consumes it and does not apply it a second time.
        Box(Modifier.weight(1f).fillMaxWidth().consumeWindowInsets(WindowInsets.navigationBars)) { content() }
        MessengerNavigation(section, onSelected)
    }
}

/**
 * Tabs follow the order of MessengerSection.entries and each has weight 1f, so they share the row
 * width equally.
 */
@Composable
private fun MessengerNavigation(section: MessengerSection, onSelected: (MessengerSection) -> Unit) {
    Surface(color = MaterialTheme.colorScheme.background) {
        Column {
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // navigationBarsPadding comes before the 12/7 dp padding, so the system inset sits
            // outside the spacing around the tabs.
            Row(Modifier.fillMaxWidth().selectableGroup().testTag("messenger-navigation").navigationBarsPadding().padding(horizontal = 12.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each when covers Chats, Contacts and Settings with no else branch, so adding an
                // entry to MessengerSection stops compilation until a label, an icon and a test
                // tag are given here.
                MessengerSection.entries.forEach { item ->
                    val selected = section == item; val label = when(item){MessengerSection.Chats->R.string.conversations_title;MessengerSection.Contacts->R.string.contacts_title;MessengerSection.Settings->R.string.profile_settings_title}; val icon = when(item){MessengerSection.Chats->Icons.Outlined.ChatBubbleOutline;MessengerSection.Contacts->Icons.Outlined.PeopleOutline;MessengerSection.Settings->Icons.Outlined.Settings}; val tag=when(item){MessengerSection.Chats -> "open-chats";MessengerSection.Contacts -> "open-contacts";MessengerSection.Settings -> "conversation-settings"}
                    // On a light background the selected tab uses the primary container with
                    // primary content; on a dark one it uses primary with onPrimary content.
                    val colors = MaterialTheme.colorScheme; val lightBackground = colors.background.luminance() > 0.5f
                    // For example, a pure white background has luminance 1.0 and takes the
                    // primaryContainer branch, while pure black at 0.0 takes primary.
                    val accent = if (lightBackground) colors.primaryContainer else colors.primary
                    val content = if (lightBackground) colors.primary else colors.onPrimary
                    // remember, keyed on onSelected and item, reuses the click lambda across
                    // recompositions until either key changes. Unselected tabs are filled with the
                    // background colour, so only the selected tab shows the rounded 14 dp shape.
                    Surface(Modifier.weight(1f).heightIn(min = 60.dp).testTag(tag).selectable(selected = selected, onClick = remember(onSelected, item) {{ onSelected(item)} }, role = Role.Tab), shape = RoundedCornerShape(14.dp), color = if (selected) accent else colors.background, contentColor = if (selected) content else colors.onSurfaceVariant) {
                        Column(Modifier.padding(horizontal = 3.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
                            // The description is null because the text label below already names
                            // the tab. The icon's tint comes from the Surface's contentColor.
                            Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp))
                            // Long labels wrap to two lines before they are cut with an ellipsis.
                            // Bold weight marks the selected tab in addition to its colours.
                            Text(
                                stringResource(label),
                                style = MaterialTheme.typography.labelLarge,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                                textAlign = TextAlign.Center,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
    }
}
