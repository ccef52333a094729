/*
 * Sets up the app's single navigation graph. AppRoot builds a RootViewModel from the application's
 * container and starts its bootstrap. It then hosts each screen under its Routes entry. The splash
 * screen reads the root state to pick the next destination. Most other screens get the shared
 * container and report user actions through callbacks, which AppRoot turns into navigate or pop
 * calls whose popUpTo options keep spent entries off the back stack.
 */
package welnoRix.pewang.company.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import welnoRix.pewang.company.HazmyPosApp
import welnoRix.pewang.company.ui.screens.CheckoutScreen
import welnoRix.pewang.company.ui.screens.HistoryScreen
import welnoRix.pewang.company.ui.screens.PosScreen
import welnoRix.pewang.company.ui.screens.PriceLabelsScreen
import welnoRix.pewang.company.ui.screens.ProductAdminScreen
import welnoRix.pewang.company.ui.screens.ProductEditScreen
import welnoRix.pewang.company.ui.screens.ReceiptScreen
import welnoRix.pewang.company.ui.screens.ScanScreen
import welnoRix.pewang.company.ui.screens.SettingsScreen
import welnoRix.pewang.company.ui.screens.SetupRequiredScreen
import welnoRix.pewang.company.ui.screens.SignInScreen
import welnoRix.pewang.company.ui.screens.SplashScreen

@Composable
fun AppRoot() {
    val context = LocalContext.current
    // The cast requires the running Application to be HazmyPosApp; any other class throws
    // ClassCastException on first composition.
    val app = context.applicationContext as HazmyPosApp
    val nav = rememberNavController()
    // The factory runs only when no RootViewModel is stored for this owner yet, so the view model
    // and its captured container outlive recompositions.
    val rootViewModel = viewModel<RootViewModel>(
        factory = viewModelFactory {
            initializer { RootViewModel(app.container) }
        },
    )
    val rootState by rootViewModel.state.collectAsState()
    // Keyed on Unit, bootstrap runs when AppRoot enters composition, not on each recomposition; a
    // fresh composition calls it again.
    LaunchedEffect(Unit) { rootViewModel.bootstrap() }

    NavHost(navController = nav, startDestination = Routes.Splash) {
        composable(Routes.Splash) {
            // SplashScreen picks the destination from rootState, and the inclusive popUpTo removes
            // Splash so Back cannot return to it.
            SplashScreen(rootState) { dest ->
                nav.navigate(dest) {
                    popUpTo(Routes.Splash) { inclusive = true }
                }
            }
        }
        composable(Routes.Setup) {
            SetupRequiredScreen(
                message = rootState.message,
                onRetry = {
                    rootViewModel.retryBootstrap()
                    nav.navigate(Routes.Splash) {
                        // Retry starts a new bootstrap, then reopens Splash in place of Setup, so
                        // the splash logic routes again from the fresh state.
                        popUpTo(Routes.Setup) { inclusive = true }
                    }
                },
            )
        }
        composable(Routes.SignIn) {
            SignInScreen(
                container = app.container,
                onSuccess = {
                    nav.navigate(Routes.Pos) {
                        // Removing SignIn means Back from Pos leaves the graph instead of
                        // reopening sign-in.
                        popUpTo(Routes.SignIn) { inclusive = true }
                    }
                },
            )
        }
        composable(Routes.Pos) {
            PosScreen(
                container = app.container,
                onCheckout = { nav.navigate(Routes.Checkout) },
                onHistory = { nav.navigate(Routes.History) },
                onSettings = { nav.navigate(Routes.Settings) },
                onScan = { nav.navigate(Routes.Scan) },
            )
        }
        composable(Routes.Scan) {
            ScanScreen(
                container = app.container,
                onClose = { nav.popBackStack() },
            )
        }
        composable(Routes.Checkout) {
            CheckoutScreen(
                container = app.container,
                onBack = { nav.popBackStack() },
                onAddItems = { nav.popBackStack() },
                onReceiptReady = {
                    nav.navigate(Routes.Receipt) {
                        // Non-inclusive popUpTo clears every entry above Pos before pushing
                        // Receipt. A stack of Pos, Checkout becomes Pos, Receipt, so Back from the
                        // receipt lands on Pos.
                        popUpTo(Routes.Pos)
                    }
                },
            )
        }
        composable(Routes.Receipt) {
            ReceiptScreen(
                container = app.container,
                onNewSale = { nav.popBackStack(Routes.Pos, inclusive = false) },
            )
        }
        composable(Routes.History) {
            HistoryScreen(
                container = app.container,
                onBack = { nav.popBackStack() },
            )
        }
        composable(Routes.Settings) {
            SettingsScreen(
                container = app.container,
                onBack = { nav.popBackStack() },
                onSignedOut = {
                    nav.navigate(Routes.SignIn) {
                        // Inclusive popUpTo removes Pos and all entries above it before pushing
                        // SignIn. A stack of Pos, Settings becomes SignIn alone.
                        popUpTo(Routes.Pos) { inclusive = true }
                    }
                },
                onProductAdmin = { nav.navigate(Routes.ProductAdmin) },
                onPriceLabels = { nav.navigate(Routes.PriceLabels) },
            )
        }
        composable(Routes.PriceLabels) {
            PriceLabelsScreen(
                container = app.container,
                onBack = { nav.popBackStack() },
            )
        }
        composable(Routes.ProductAdmin) {
            ProductAdminScreen(
                container = app.container,
                onBack = { nav.popBackStack() },
                onAddProduct = { nav.navigate(Routes.productEditRoute()) },
                onEditProduct = { productId ->
                    nav.navigate(Routes.productEditRoute(productId))
                },
            )
        }
        // The id is a required string path segment after the ProductEdit prefix.
        composable(
            route = "${Routes.ProductEdit}/{${Routes.ProductEditArg}}",
            arguments = listOf(
                navArgument(Routes.ProductEditArg) { type = NavType.StringType },
            ),
        ) { entry ->
            val rawId = entry.arguments?.getString(Routes.ProductEditArg)
            // A missing id and "new" both become a null productId, and any other string passes
            // through unchanged. For example, ".../new" gives null and ".../42" gives "42".
            ProductEditScreen(
                container = app.container,
                // "new" marks a product that does not exist yet
                productId = rawId?.takeUnless { it == "new" },
                onBack = { nav.popBackStack() },
                onSaved = { nav.popBackStack() },
            )
        }
    }
}
