/*
 * Renders the body of an environment card from one EnvironmentObservation: a header with a title
 * and a refresh button, a row of three chips, and the observation's interesting-fact text
 * underneath. The chip labels come from TimeOfDayChipLabel, BatteryChipLabel and
 * AcousticLevelChipLabel, each given the whole observation. The only effectful action calls
 * activity.vm.refreshEnvironment(). The card holds no state of its own and shows whatever env its
 * caller passes in.
 */
package pl.priviza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AssistChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.priviza.core.EnvironmentObservation

@Composable
internal fun ColumnScope.EnvironmentCardContent(env: EnvironmentObservation, activity: MainActivity) {
    // Children are stacked 6.dp apart inside 14.dp of padding on every side.
    Column(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Otoczenie i Sensory",
                color = Color(0xFF9ED8C5),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
            // Refresh goes to the activity's view model, and the card shows new data only once its
            // caller supplies a new observation.
            IconButton(onClick = { activity.vm.refreshEnvironment() }, modifier = Modifier.size(28.dp)) {
                // The arrow glyph means nothing to a screen reader, so semantics gives it a
                // content description.
                Text("↻", Modifier.semantics { contentDescription = "Odśwież" }, color = Color(0xFF9ED8C5))
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The chips only display values: onClick is empty, so tapping one does nothing.
            AssistChip(
                onClick = {},
                label = {
                    TimeOfDayChipLabel(env)
                }
            )
            AssistChip(
                onClick = {},
                label = {
                    BatteryChipLabel(env)
                }
            )
            AssistChip(
                onClick = {},
                label = {
                    AcousticLevelChipLabel(env)
                }
            )
        }
        // The fact sits below the chips in a muted color and the small body style.
        Text(
            env.interestingFact,
            color = Color(0xFFB0BEC5),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
