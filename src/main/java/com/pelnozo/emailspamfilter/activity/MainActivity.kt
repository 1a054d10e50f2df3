/*
 * Hosts the main screen: a navigation drawer whose items swap the settings, stats and history
 * fragments in one container, or launch the guide, the share sheet and the support email. onCreate
 * picks the first fragment from the "open_to_history" preference and wires up the toolbar, drawer
 * and floating button. It then checks whether any visible account exists and offers account setup
 * if none does. Every fragment swap uses the same tag, so the lookup in onCreate finds whichever
 * fragment was shown last. Swaps are not added to the back stack, so Back never returns to an
 * earlier fragment.
 */
package com.pelnozo.emailspamfilter.activity

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import app.alerts.HistoryFragment
import app.alerts.SpamSettingsFragment
import app.alerts.StatsFragment
import app.alerts.provider.AlertUris
import app.backup.ActivityIntents
import app.backup.AppConstants
import app.main.BaseActivity
import com.pelvofen.mailapplib.activity.AccountTypeActivity
import com.pelvofen.mailapplib.activity.WebActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.pelnozo.emailspamfilter.R
import com.pelvofen.mailapplib.R as MailR
import app.util.Toaster

class MainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Shared tag for whichever fragment currently fills frg_container; onCreate looks it up and
     * every show method replaces the fragment under it.
     */
    private val fragmentTag = "tag_fragment"

    /**
     * Back first closes an open drawer; only when the drawer is shut does it fall through to the
     * default behavior.
     */
    override fun onBackPressed() {

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val fm = supportFragmentManager
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // Defaults to false, so a fresh install opens on SpamSettingsFragment.
        val openHistory = prefs.getBoolean("open_to_history", false)
        if (openHistory) {
            // On recreation the fragment manager restores the tagged fragment, so a new one is
            // added only when none exists; otherwise a second copy would stack in the container.
            var fragment: Fragment? = fm.findFragmentByTag(fragmentTag)
            if (fragment == null) {
                val ft: FragmentTransaction
                fragment = HistoryFragment()
                ft = fm.beginTransaction()
                ft.add(R.id.frg_container, fragment, fragmentTag)
                ft.commit()
            }
        } else {
            var fragment: Fragment? = fm.findFragmentByTag(fragmentTag)
            if (fragment == null) {
                val ft: FragmentTransaction
                fragment = SpamSettingsFragment()
                ft = fm.beginTransaction()
                ft.add(R.id.frg_container, fragment, fragmentTag)
                ft.commit()
            }
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val fab = findViewById<FloatingActionButton>(R.id.fab)
        // The companion helper receives the activity explicitly, since the companion has no
        // instance of its own.
        fab.setOnClickListener { view -> onFabClicked(this, view) }

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        )
        drawer.setDrawerListener(toggle)
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        toggle.syncState()

        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)

        checkAccountsSetup()
    }


    /**
     * Replaces rather than adds, so the previous tagged fragment is removed; showStats and
     * showHistory follow the same pattern.
     */
    private fun showSettings() {
        val fragment = SpamSettingsFragment()
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        ft.replace(R.id.frg_container, fragment, fragmentTag)
        ft.commit()
    }

    private fun showStats() {
        val fragment = StatsFragment()
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        ft.replace(R.id.frg_container, fragment, fragmentTag)
        ft.commit()
    }

    private fun showHistory() {
        val fragment = HistoryFragment()
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        ft.replace(R.id.frg_container, fragment, fragmentTag)
        ft.commit()
    }

    private fun showGuide() {
        // The android_asset scheme points at guide.html packaged in the app's assets folder.
        val filename = "file:///android_asset/guide.html"
        openWebPage(filename)
    }

    /**
     * Hands the localized guide subtitle and the URL to WebActivity under the keys "subtitle" and
     * "url".
     */
    private fun openWebPage(filename: String) {
        val bundle = Bundle()
        bundle.putString("subtitle", getString(MailR.string.guide))
        bundle.putString("url", filename)
        Toaster.startActivity(this, WebActivity::class.java, bundle)
    }

    /**
     * Shows the no-accounts dialog at most once per install, because the flag is saved only after
     * the dialog appears. If visible accounts exist, no flag is written, so the query repeats on
     * every onCreate.
     */
    private fun checkAccountsSetup() {

        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val isDialogWasShown = prefs.getBoolean("setup_accounts_shown", false)
        if (!isDialogWasShown) {
            // Counts account rows whose hidden column is 0; a null cursor is treated the same as
            // zero rows.
            val cursor = contentResolver.query(
                    AlertUris.getAccountTableUri(),
                    null,
                    "hidden=0", null, null
            )
            // use closes the cursor even if the check throws, and it accepts a null cursor.
            cursor.use { c ->
                if (c == null || c.count <= 0) {
                    showNoAccountsDialog(this)
                    prefs.edit().putBoolean("setup_accounts_shown", true).apply()
                }
            }
        }

    }

    /**
     * Any failure while building or launching the chooser is printed and swallowed, so the
     * activity keeps running.
     */
    private fun shareApp2() {
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(MailR.string.share_subject))
            // The store link fills the placeholder in the format_share string.
            val shareText = String.format(getString(R.string.format_share), "https://play.google.com/store/apps/details?id=com.pelnozo.emailspamfilter")
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText)
            startActivity(Intent.createChooser(shareIntent, getString(MailR.string.choose_app)))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun openSupportEmail() {
        Toaster.sendEmail(this, AppConstants.supportEmail, getString(MailR.string.app_support))
    }

    private fun showNoAccountsDialog(context: Context) {
        val dialog = AlertDialog.Builder(context).create()
        dialog.setTitle(MailR.string.no_accounts_title)
        dialog.setMessage(context.getString(MailR.string.no_accounts_message))
        // Yes launches account setup and No only dismisses; both delegate to companion helpers
        // that catch and print exceptions.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.yes), { dialog, which -> startAccountSetup(context, dialog, which) })
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(android.R.string.no), { dialog, which -> dismissDialog(dialog, which) })
        dialog.show()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // action_settings is reported as handled with no further action; all other items go to the
        // base class.
        return if (id == com.pelnozo.spamfilterlib.R.id.action_settings) {
            true
        } else super.onOptionsItemSelected(item)

    }

    /**
     * Ids that match none of the branches do nothing, yet the drawer still closes and true is
     * returned, which marks the tapped item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        val id = item.itemId

        if (id == R.id.nav_settings) {
            showSettings()
        } else if (id == R.id.nav_stats) {
            showStats()
        } else if (id == R.id.nav_history) {
            showHistory()
        } else if (id == R.id.nav_guide) {
            showGuide()
        } else if (id == R.id.nav_share) {
            shareApp2()
        } else if (id == R.id.nav_contact_support) {
            openSupportEmail()
        }

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    companion object {

        /**
         * Passes the application context to the account check and anchors a short "checking"
         * snackbar on the activity's content view.
         */
        private fun onFabClicked(activity: MainActivity, view: View) {
            val context = activity.applicationContext
            ActivityIntents.checkAccounts(context)
            Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(MailR.string.checking), Snackbar.LENGTH_SHORT).show()
        }

        /**
         * Opens AccountTypeActivity through an explicit component; if startActivity throws,
         * dismiss is skipped and the dialog stays open.
         */
        private fun startAccountSetup(context: Context, dialog: DialogInterface, which: Int) {
            try {
                val intent = Intent()
                intent.setComponent(ComponentName(context, AccountTypeActivity::class.java))
                context.startActivity(intent)
                dialog.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        /**
         * which is unused, so the button that was pressed does not change the outcome.
         */
        private fun dismissDialog(dialog: DialogInterface, which: Int) {
            try {
                dialog.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
}
