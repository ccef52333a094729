package welnoRix.pewang.company.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.initializer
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
    // Throws ClassCastException if the manifest's application class is not HazmyPosApp.
    val app = context.applicationContext as HazmyPosApp
    val nav = rememberNavController()
    val rootViewModel = viewModel<RootViewModel>(
        factory = InitializerViewModelFactoryBuilder().apply {
            // The factory hands the shared container to RootViewModel; viewModel() reuses the
            // existing instance for this owner, so the initializer does not run on recomposition.
            initializer { RootViewModel(app.container) }
        }.build(),
    )
    val bootstrap by rootViewModel.state.collectAsState()
    // Keyed on Unit, bootstrap runs once when AppRoot enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { rootViewModel.bootstrap() }

    NavHost(navController = nav, startDestination = "splash") {
        composable("splash") {
            SplashScreen(bootstrap) { dest ->
                nav.navigate(dest) {
                    // Splash is removed when leaving it, so Back from the next screen never
                    // returns to it.
                    popUpTo("splash") { inclusive = true }
                }
            }
        }
        composable("setup") {
            SetupRequiredScreen(
                message = bootstrap.message,
                onRetry = {
                    rootViewModel.retryBootstrap()
                    nav.navigate("splash") {
                        // Setup is dropped as splash reopens, so a failed retry never stacks a
                        // second setup screen.
                        popUpTo("setup") { inclusive = true }
                    }
                },
            )
        }
        composable("signin") {
            SignInScreen(
                container = app.container,
                onSuccess = {
                    nav.navigate("pos") {
                        // Sign-in leaves the stack once done, so Back from pos does not return to
                        // it.
                        popUpTo("signin") { inclusive = true }
                    }
                },
            )
        }
        composable("pos") {
            PosScreen(
                container = app.container,
                onCheckout = { nav.navigate("checkout") },
                onHistory = { nav.navigate("history") },
                onSettings = { nav.navigate("settings") },
                onScan = { nav.navigate("scan") },
            )
        }
        composable("scan") {
            ScanScreen(
                container = app.container,
                onClose = { nav.popBackStack() },
            )
        }
        composable("checkout") {
            CheckoutScreen(
                container = app.container,
                onBack = { nav.popBackStack() },
                onComplete = { nav.popBackStack() },
                onReceiptReady = {
                    nav.navigate("receipt") {
                        // Non-inclusive popUpTo removes checkout but keeps pos, so Back from the
                        // receipt returns to pos instead of the finished checkout.
                        popUpTo("pos")
                    }
                },
            )
        }
        composable("receipt") {
            ReceiptScreen(
                container = app.container,
                onNewSale = { nav.popBackStack("pos", inclusive = false) },
            )
        }
        composable("history") {
            HistoryScreen(
                container = app.container,
                onBack = { nav.popBackStack() },
            )
        }
        composable("settings") {
            SettingsScreen(
                container = app.container,
                onBack = { nav.popBackStack() },
                onSignedOut = {
                    nav.navigate("signin") {
                        // Signing out clears pos and everything above it, so Back from sign-in
                        // cannot reopen a signed-in screen.
                        popUpTo("pos") { inclusive = true }
                    }
                },
                onProductAdmin = { nav.navigate("product_admin") },
                onPriceLabels = { nav.navigate("price_labels") },
            )
        }
        composable("price_labels") {
            PriceLabelsScreen(
                container = app.container,
                onBack = { nav.popBackStack() },
            )
        }
        composable("product_admin") {
            ProductAdminScreen(
                container = app.container,
                onBack = { nav.popBackStack() },
                onAddProduct = { nav.navigate(Routes.productEditRoute()) },
                onEditProduct = { productId ->
                    nav.navigate(Routes.productEditRoute(productId))
                },
            )
        }
        composable(
            route = "product_edit/{productId}",
            arguments = listOf(
                navArgument("productId") { type = NavType.StringType },
            ),
        ) { entry ->
            val rawId = entry.arguments?.getString("productId")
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
