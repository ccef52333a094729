/*
 * Shows a full-screen splash on the theme's primary color and hands off to another route once the
 * root state leaves its loading phase. The phase read from RootState drives both the navigation
 * effect and the status line under the spinner, so the two always match. Nothing here changes the
 * state, so whatever owns RootState must move the phase forward or the spinner stays.
 */
package welnoRix.pewang.company.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import welnoRix.pewang.company.ui.RootState
import welnoRix.pewang.company.ui.Routes

@Composable
fun SplashScreen(state: RootState, onNavigate: (String) -> Unit) {
    // The effect is keyed on the phase, so it relaunches only when the phase changes and navigates
    // at most once per phase value, not on every recomposition.
    LaunchedEffect(state.phase) {
        when (state.phase) {
            // The routes go to onNavigate as they are, so they must match the names it resolves.
            RootState.Phase.Ready -> onNavigate(Routes.Pos)
            RootState.Phase.NeedsSetup -> onNavigate(Routes.Setup)
            RootState.Phase.NeedsSignIn -> onNavigate(Routes.SignIn)
            // Loading keeps the splash visible until the phase changes and relaunches the effect.
            RootState.Phase.Loading -> Unit
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.primary)
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            // A 96 dp rounded tile swaps the screen's two colors, so the letter stands out against
            // the background.
            Box(
                modifier = Modifier
                    .size(96.dp)
                    .background(MaterialTheme.colorScheme.onPrimary, RoundedCornerShape(28.dp)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "H",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.displaySmall,
                    fontWeight = FontWeight.Black
                )
            }
            Spacer(Modifier.height(20.dp))
            Text(
                "HAZMYPOS",
                color = MaterialTheme.colorScheme.onPrimary,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.ExtraBold
            )
            // The tagline is drawn at 0.8 alpha so it reads as secondary to the name.
            Text(
                "Smart Point of Sale",
                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(28.dp))
            // The spinner shows in every phase, including those that have already called
            // onNavigate, until this screen leaves composition.
            CircularProgressIndicator(
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 3.dp
            )
            Spacer(Modifier.height(12.dp))
            // This when is an expression with no else branch, so a new RootState.Phase value will
            // not compile here until it gets a label.
            Text(
                when (state.phase) {
                    RootState.Phase.Loading -> "Connecting to your store"
                    RootState.Phase.NeedsSetup -> "Setup needed"
                    RootState.Phase.NeedsSignIn -> "Almost ready"
                    RootState.Phase.Ready -> "Welcome back"
                },
                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
