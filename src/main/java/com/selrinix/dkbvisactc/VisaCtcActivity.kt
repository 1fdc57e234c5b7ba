/*
 * Hosts the card-control screens. onCreate reads host and session map from the launch intent,
 * builds the manager and registers the local-broadcast receivers, then either starts loading cards
 * or raises a session timeout; onDestroy unregisters the same receivers. The start page is placed
 * with replace, and detail screens are added over it on the back stack, all tagged with their
 * class name so receivers and rollbackCardChanges can find them. Errors flow from ErrorReceiver
 * into showErrorDialog, and a loading toast repeats until dismissToastCardLoading is set.
 */
package com.selrinix.dkbvisactc

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.selrinix.dkbvisactc.countrycontrols.LocationPermissionHandler
import com.selrinix.dkbvisactc.countrycontrols.LocationServicesManager
import com.selrinix.dkbvisactc.countrycontrols.VisaCtcCountrySettingsFragment
import com.selrinix.dkbvisactc.services.GetCardService
import com.selrinix.dkbvisactc.services.UpdateCardService
import com.selrinix.map.core.plugins.utils.MapCoreActivityStateTracker
import com.selrinix.map_custom_components.MapEditTextCell
import com.selrinix.mapcorepersistence.MapCorePersistenceManager

import java.security.MessageDigest

import kotlin.reflect.KClass



/**
 * Same action string that getUpdateCardWalletState is registered for in onCreate.
 */
const val BROADCAST_UPDATE_WALLET_STATE = "com.selrinix.dkbvisactc.update_google_wallet.BROADCAST"

class VisaCtcActivity : AppCompatActivity(), VisaCtcStartPageFragment.OnFragmentInteractionListener, VisaCtcFragment.OnFragmentInteractionListener {
	private var mToastToShow: Toast? = null
	/**
	 * Assigned only when the session check in onCreate passes; reading this lateinit property
	 * before it is set throws.
	 */
	lateinit var mUpdateCardServiceIntent: Intent
	private val mCardServiceReceiver = CardServiceReceiver()
	private val finishActivityReceiver = FinishActivityReceiver()
	private val getUpdateCardWalletState = GetUpdateCardWalletState()
	private val walletListenerReceiver = WalletListenerReceiver()
	private val errorReceiver = ErrorReceiver()
	private val syncRollbackCardsReceiver = SyncRollbackCardsReceiver()
	private val sessionTimeoutReceiver = SessionTimeoutReceiver()

	private var mUpdateCardServiceStateReceiver : UpdateCardServiceStateReceiver = UpdateCardServiceStateReceiver()
	/**
	 * Replaced in onCreate by the map from the launch intent and passed on to the manager and to
	 * both services.
	 */
	var sessionAndServerID = HashMap<String,String>()

	lateinit var dkbVisaCtcManager: DkbVisaCtcManager
	/**
	 * Read in onCreateOptionsMenu. Change it only through showCloseButton or hideCloseButton, so
	 * the menu is rebuilt.
	 */
	private var closemenubtnVisible:Boolean = true
	var host:String = ""
	/**
	 * Lifetime of the loading-toast timer: 60000 ms with one tick per second gives about 60
	 * chances to re-show the toast.
	 */
	var toastDurationInMilliSeconds:Int = 60000
	/**
	 * Checked on every timer tick; once true, ticks cancel a visible toast instead of showing one.
	 * Set by ErrorReceiver and onDestroy.
	 */
	var dismissToastCardLoading: Boolean = false

	private val activityName = VisaCtcActivity::class.java.toString()
	/**
	 * Marked active in onCreate and inactive in onDestroy under the class-name key.
	 */
	private val mActivityState = MapCoreActivityStateTracker.getInstance(activityName, false)

	lateinit var viewPageVisaCtcAdapter: ViewPageVisaCtcAdapter
	lateinit var visaCtcStartPageFragment: VisaCtcStartPageFragment
	lateinit var  locationServicesManager : LocationServicesManager
	lateinit var locationPermissionHandler : LocationPermissionHandler


	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Each receiver gets its activity before registration, because each reads its lateinit
		// field in onReceive.
		finishActivityReceiver.act = this
		sessionTimeoutReceiver.visaCtcActivity = this
		getUpdateCardWalletState.act = this
		walletListenerReceiver.visaCtcActivity = this
		requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
		mActivityState.setChangeState(activityName, true)

        // The launch intent must carry "host" and a serialized "sessionAndServerID" map; a missing
        // host throws here.
        host = intent.getStringExtra("host")!!
        sessionAndServerID = intent.getSerializableExtra("sessionAndServerID") as HashMap<String, String>

		dkbVisaCtcManager = DkbVisaCtcManager(sessionAndServerID,host,this)
		locationServicesManager  = LocationServicesManager(this)
		locationPermissionHandler = LocationPermissionHandler(this, locationServicesManager)

		setContentView(R.layout.activity_visa_ctc)
		mCardServiceReceiver.setActivity(this)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("registerToken").putExtra("useCase", "CTC"))
		errorReceiver.act = this
		syncRollbackCardsReceiver.act = this
		mUpdateCardServiceStateReceiver.act = this
		// Registration happens before the session check below, so the "handleSessionTimeOut"
		// broadcast this method may send already finds sessionTimeoutReceiver.
		LocalBroadcastManager.getInstance(this).registerReceiver( mCardServiceReceiver, IntentFilter("com.selrinix.mapdkbvisactc.cardservice.BROADCAST") )
		LocalBroadcastManager.getInstance(this).registerReceiver( mUpdateCardServiceStateReceiver, IntentFilter("com.selrinix.dkbvisactc.services.UpdateCardService.BROADCAST") )
		LocalBroadcastManager.getInstance(this).registerReceiver(errorReceiver, IntentFilter(DkbVisaCtcManager.BROADCAST_ERROR_HANDLING))
		LocalBroadcastManager.getInstance(this).registerReceiver(syncRollbackCardsReceiver, IntentFilter(DkbVisaCtcManager.BROADCAST_UPDATE_ROLLBACK_LIST))
		LocalBroadcastManager.getInstance(this).registerReceiver(finishActivityReceiver, IntentFilter("finishActivity"))
		LocalBroadcastManager.getInstance(this).registerReceiver(sessionTimeoutReceiver, IntentFilter("handleSessionTimeOut"))
		LocalBroadcastManager.getInstance(this).registerReceiver(getUpdateCardWalletState, IntentFilter("com.selrinix.dkbvisactc.update_google_wallet.BROADCAST"))
		LocalBroadcastManager.getInstance(this).registerReceiver(walletListenerReceiver, IntentFilter("walletListener"))
		dkbVisaCtcManager.deleteUpdateFlag()

		val toolbar: Toolbar = findViewById(R.id.toolbar)
		setSupportActionBar(toolbar)
		val ab = supportActionBar
		ab?.apply{
			setDisplayShowTitleEnabled(true)
			setDisplayHomeAsUpEnabled(true)
			setHomeButtonEnabled(true)
		}

		// The adapter must exist before the intents below read its cards and before any receiver
		// touches rollbackCardList.
		viewPageVisaCtcAdapter = ViewPageVisaCtcAdapter(this)

		toolbar.visibility = View.VISIBLE
		// Starts the repeating loading toast; it stops once ErrorReceiver or onDestroy sets
		// dismissToastCardLoading.
		showToast()

		// With a session, the update intent is kept for later use and GetCardService starts
		// loading cards. Without one, the timeout broadcast makes SessionTimeoutReceiver show the
		// timeout dialog.
		if (DkbVisaCtcManager.checkSessionAvailability(dkbVisaCtcManager, host)){
			val updateCardServiceIntent = Intent(this, UpdateCardService::class.java)
			updateCardServiceIntent.putExtra("sessionAndServerID", sessionAndServerID)
			updateCardServiceIntent.putExtra("host", host)
			updateCardServiceIntent.putExtra("cards", viewPageVisaCtcAdapter.cards)
			mUpdateCardServiceIntent = updateCardServiceIntent

			val getCardServiceIntent = Intent(this, GetCardService::class.java)
			getCardServiceIntent.putExtra("sessionAndServerID", sessionAndServerID)
			getCardServiceIntent.putExtra("host", host)
			startService(getCardServiceIntent)
		} else {
			LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("handleSessionTimeOut").putExtra("accordingActivity", VisaCtcActivity::class.toString()))
		}
		// Kept in a field because getCurrentCardNumber reads its cardPosition.
		visaCtcStartPageFragment = VisaCtcStartPageFragment.newInstance()
		supportFragmentManager.beginTransaction()
				.replace(R.id.frameLayoutContent, visaCtcStartPageFragment, VisaCtcStartPageFragment::class.java.toString())
				.commit()
	}

	override fun onResume() {
		super.onResume()
		window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
	}

	override fun onPause() {
		super.onPause()
		// While paused, the window is marked secure, so its content is hidden from screenshots and
		// from the recent-apps preview. onResume drops the flag again once the activity is in
		// front.
		window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
	}

	override fun onDestroy() {
		// Every receiver registered in onCreate is unregistered here, so none can reach a
		// destroyed activity.
		mActivityState.setChangeState(activityName, false)

		val context = this
		LocalBroadcastManager.getInstance(context).unregisterReceiver(mCardServiceReceiver)
		LocalBroadcastManager.getInstance(context).unregisterReceiver(mUpdateCardServiceStateReceiver)
		LocalBroadcastManager.getInstance(context).unregisterReceiver(errorReceiver)
		LocalBroadcastManager.getInstance(context).unregisterReceiver(syncRollbackCardsReceiver)
		LocalBroadcastManager.getInstance(context).unregisterReceiver(finishActivityReceiver)
		LocalBroadcastManager.getInstance(context).unregisterReceiver(sessionTimeoutReceiver)
		LocalBroadcastManager.getInstance(context).unregisterReceiver(getUpdateCardWalletState)
		LocalBroadcastManager.getInstance(context).unregisterReceiver(walletListenerReceiver)

		// Makes the toast timer cancel the toast on its next tick instead of showing it again.
		dismissToastCardLoading = true
		super.onDestroy()
	}

	override fun onCreateOptionsMenu(menu: Menu?): Boolean {
		val actionBarMenuInflater = menuInflater
		actionBarMenuInflater.inflate(R.menu.menu, menu)

		val menuItem = menu?.findItem(R.id.closemenubtn)
		menuItem?.isVisible = closemenubtnVisible
		// The close item and its icon must exist in R.menu.menu, otherwise a NullPointerException
		// is thrown. The icon is wrapped so it can be tinted with the headline color.
		val menuItemDrawable = (menuItem?.icon ?: throw NullPointerException())
		val drawable = DrawableCompat.wrap(menuItemDrawable)
		DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.headlineTextColorCTC))

        menu?.findItem(com.selrinix.mapdkbgooglepay.R.id.closemenubtn)?.setIcon(drawable)

		return super.onCreateOptionsMenu(menu)
	}

	override fun onOptionsItemSelected (item: MenuItem):Boolean {
		val id = item.itemId
		// Close ends the activity, and the home arrow behaves exactly like the back key.
		if (id == R.id.closemenubtn) {
			finish()
			return true
		}
		else if (id == android.R.id.home) {
			this.onBackPressed()
			return true
		}
		return super.onOptionsItemSelected(item)
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
		// Location permission results go to the handler with the request code and grant results;
		// the permissions array is not used.
		locationPermissionHandler.handlePermissionRequestResult(requestCode, grantResults)
	}

	override fun onBackPressed() {
		// With one back-stack entry, popping returns to the start page, so its title, hidden back
		// arrow and close button are restored by hand. With more entries, the entry two below the
		// top is the screen that becomes visible, and if it is the country-controls screen its
		// title is set before the pop. Example: entries [country controls, notification] give a
		// count of 2, entry 0 matches, and the country title shows.
		val backstackEntries = supportFragmentManager.backStackEntryCount
		if (backstackEntries == 1) {
			supportFragmentManager.popBackStack()
			setToolbarTitle(this.getString(R.string.titleStartPageVisaCtc), "")
			hideBackButton()
			showCloseButton()
		}
		else {
			if(backstackEntries > 1){
				val entry = supportFragmentManager.getBackStackEntryAt(backstackEntries - 2)
				// Compares against the same string that loadCountryControlsScreen passes to
				// addToBackStack.
				if(entry.name!!.contains(VisaCtcCountrySettingsFragment.toString())){
					setToolbarTitle(this.getString(R.string.titleCountryControlsPageVisaCtc), "")
				}
			}
			super.onBackPressed()
		}
	}

	override fun onFragmentInteraction(uri: Uri) {

	}

	/**
	 * A tap outside the focused MapEditTextCell clears its focus and hides the keyboard. The event
	 * is then dispatched normally in every case.
	 */
	override fun dispatchTouchEvent(ev: MotionEvent): Boolean {

		if (ev.action == MotionEvent.ACTION_DOWN) {
			val view = currentFocus

			if (view?.parent is MapEditTextCell) {
				val r = Rect()
				val edittextLayout = view.parent as MapEditTextCell
				// Yields screen coordinates, which matches rawX and rawY below.
				edittextLayout.getGlobalVisibleRect(r)

				if (!r.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
					view.clearFocus()
					val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
					imm.hideSoftInputFromWindow(view.windowToken, 0)
				}
			}
		}
		return super.dispatchTouchEvent(ev)
	}

	/**
	 * Shows the data-protection hint once per distinct set of cards. The masked numbers are joined
	 * (e.g. "1234, 5678"), hashed with SHA-256 and hex-joined into a key. Only when no true flag
	 * is stored under that key is the hint added over the content, with the toolbar hidden. A
	 * change in the card set or its order gives a new key, and the hint shows again.
	 */
	fun handleDataProtectionHint() {
		val allCards = viewPageVisaCtcAdapter.cards
		val concatCardNumber = allCards.joinToString { card -> card.maskedCardNumber }
		val diget = MessageDigest.getInstance("sha-256")
		val hexCardNumber = diget.digest(concatCardNumber.toByteArray()).joinToString { e -> Integer.toHexString(e.toInt()) }

		val cpm = MapCorePersistenceManager.instance(this)
		if(!cpm.lookupBoolean(hexCardNumber)){
			val toolbar = findViewById<Toolbar>(R.id.toolbar)
			toolbar.visibility = View.GONE
			supportFragmentManager
					.beginTransaction()
					.add(R.id.frameLayoutContent, VisaCtcDataProtectionHintFragment(), VisaCtcDataProtectionHintFragment::class.java.toString()).commit()
			// The flag is stored as soon as the hint is added, so the hint does not return even if
			// it is left without pressing its button.
			cpm.store(hexCardNumber, true)
		}

	}

	/**
	 * All three load methods add their screen over the current content instead of replacing it.
	 * Each is tagged with its class name for the receivers and put on the back stack so back
	 * removes it. When enableCountryChangeNotifications is true, the notification screen turns its
	 * country-change switch on after its first sync.
	 */
	fun loadNotificationScreen(cardPos: Int, enableCountryChangeNotifications: Boolean = false) {
		val fragment = VisaCtcNotificationFragment.newInstance(cardPos, enableCountryChangeNotifications)

		supportFragmentManager.beginTransaction()
				.setCustomAnimations(R.anim.abc_fade_in,R.anim.abc_fade_out)
				.add(R.id.frameLayoutContent, fragment, VisaCtcNotificationFragment::class.java.toString())
				.addToBackStack(VisaCtcNotificationFragment.toString())
				.commit()
	}

	fun loadSettingsScreen(cardPos: Int) {
		val fragment = VisaCtcSettingsFragment.newInstance(cardPos)

		supportFragmentManager.beginTransaction()
				.setCustomAnimations(R.anim.abc_fade_in,R.anim.abc_fade_out)
				.add(R.id.frameLayoutContent, fragment, VisaCtcSettingsFragment::class.java.toString())
				.addToBackStack(VisaCtcSettingsFragment.toString())
				.commit()
	}

	fun loadCountryControlsScreen(cardPos: Int) {
		val fragment = VisaCtcCountrySettingsFragment.newInstance(cardPos)

		supportFragmentManager.beginTransaction()
				.setCustomAnimations(R.anim.abc_fade_in,R.anim.abc_fade_out)
				.add(R.id.frameLayoutContent, fragment, VisaCtcCountrySettingsFragment::class.java.toString())
				.addToBackStack(VisaCtcCountrySettingsFragment.toString())
				.commit()
	}

	fun setToolbarTitle(title: String, subTitle: String?) {
		val toolbar = findViewById<Toolbar>(R.id.toolbar)
		toolbar.title = title
		toolbar.subtitle = subTitle ?: ""
		// Installs the toolbar again as the action bar after the text change; a null subtitle
		// becomes empty.
		setSupportActionBar(toolbar)
	}

	fun showBackButton() {
		val ab = supportActionBar
		ab?.apply{
			setDisplayHomeAsUpEnabled(true)
		}
		// With the up arrow shown, the left padding is removed; hideBackButton adds it back when
		// the arrow is hidden.
		findViewById<Toolbar>(R.id.toolbar).setPadding(0,0,0,0)
	}
	fun hideBackButton() {
		val ab = supportActionBar
		ab?.apply{
			setDisplayHomeAsUpEnabled(false)
		}
		findViewById<Toolbar>(R.id.toolbar).setPadding(resources.getDimensionPixelSize(com.selrinix.map_custom_components.R.dimen.min_padding_left_title_actionbar),0,0,0)
	}

	fun showCloseButton() {
			closemenubtnVisible = true
			// invalidateOptionsMenu makes onCreateOptionsMenu run again with the new flag.
			invalidateOptionsMenu()
	}
	fun hideCloseButton() {
		closemenubtnVisible = false
		invalidateOptionsMenu()
	}

	/**
	 * Every second for toastDurationInMilliSeconds, the timer shows a new LENGTH_LONG toast
	 * whenever none is on screen, so the message stays up while cards load. Once
	 * dismissToastCardLoading is set, ticks cancel a visible toast instead, and onFinish cancels
	 * one as well.
	 */
	private fun showToast() {
		object : CountDownTimer(toastDurationInMilliSeconds.toLong(), 1000) {
			override fun onTick(millisUntilFinished: Long) {
				if(!dismissToastCardLoading){
					// A toast whose view is null counts as not shown, so a new one is made.
					if (mToastToShow == null || mToastToShow!!.view == null || !mToastToShow!!.view.isShown) {
						mToastToShow = Toast.makeText(this@VisaCtcActivity.application, "Ihre Kartendaten werden geladen ...", Toast.LENGTH_LONG)
						mToastToShow!!.show()

					}
				}
				else{
					if (mToastToShow != null && mToastToShow!!.view != null && mToastToShow!!.view.isShown) {
						mToastToShow!!.cancel()
					}
				}
			}
			override fun onFinish() {
				if (mToastToShow != null && mToastToShow!!.view != null && mToastToShow!!.view.isShown) {
					mToastToShow!!.cancel()
				}
			}
		}.start()
	}

	fun cancelToast() {
		// Cancels only the current toast; the timer keeps running and can show a new one unless
		// dismissToastCardLoading is also set.
		mToastToShow?.cancel()
	}

	/**
	 * Confirming and cancelling the dialog behave the same way. CLIENT_EXCEPTION, Unknown_ERROR
	 * and NO_CARDS_ERROR finish the activity. SESSION_TIMEOUT_EXCEPTION first broadcasts
	 * "sessionTimeOutTriggered" and then finishes. Any other type, such as NETWORK_ERROR, leaves
	 * the activity open. From API 21 the material light alert theme is used.
	 */
	fun showErrorDialog(act: VisaCtcActivity,errorText: String, errorType: String) {
		val alertDialog : AlertDialog = if (Build.VERSION.SDK_INT >= 21) {
			AlertDialog.Builder(act, android.R.style.Theme_Material_Light_Dialog_Alert).setTitle(act.getString(R.string.error_title)).setMessage(errorText)
					.setPositiveButton(android.R.string.ok) { _: DialogInterface, _ ->
						if(errorType == DkbVisaCtcManager.CLIENT_EXCEPTION || errorType == DkbVisaCtcManager.Unknown_ERROR || errorType == DkbVisaCtcManager.NO_CARDS_ERROR){
							act.finish()
						}
						if(errorType == DkbVisaCtcManager.SESSION_TIMEOUT_EXCEPTION){
							val sessionTimeOutIntent = Intent("sessionTimeOutTriggered")
							LocalBroadcastManager.getInstance(act.applicationContext).sendBroadcast(sessionTimeOutIntent)
							act.finish()
						}
					}
					.setIcon(R.drawable.ic_dialog_alert_holo_light)
					.create()
		} else {
			AlertDialog.Builder(act).setTitle(act.getString(R.string.error_title)).setMessage(errorText)
					.setPositiveButton(android.R.string.ok) { _: DialogInterface, _ ->
						if(errorType == DkbVisaCtcManager.CLIENT_EXCEPTION || errorType == DkbVisaCtcManager.Unknown_ERROR  || errorType == DkbVisaCtcManager.NO_CARDS_ERROR){
							act.finish()
						}
						if(errorType == DkbVisaCtcManager.SESSION_TIMEOUT_EXCEPTION){
							val sessionTimeOutIntent = Intent("sessionTimeOutTriggered")
							LocalBroadcastManager.getInstance(act.applicationContext).sendBroadcast(sessionTimeOutIntent)
							act.finish()
						}
					}
					.setIcon(R.drawable.ic_dialog_alert_holo_light)
					.create()
		}

		alertDialog.setOnCancelListener {
			if(errorType == DkbVisaCtcManager.CLIENT_EXCEPTION || errorType == DkbVisaCtcManager.Unknown_ERROR || errorType == DkbVisaCtcManager.NO_CARDS_ERROR){
				act.finish()
			}
			if(errorType == DkbVisaCtcManager.SESSION_TIMEOUT_EXCEPTION){
				val sessionTimeOutIntent = Intent("sessionTimeOutTriggered")
				LocalBroadcastManager.getInstance(act.applicationContext).sendBroadcast(sessionTimeOutIntent)
				act.finish()
			}
		}
		alertDialog.setOnShowListener {
			// The positive button is only reachable once the dialog is shown, so its color is set
			// in the show listener.
			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(act.resources.getColor(R.color.colorPrimary))
		}
		alertDialog.show()
	}

	/**
	 * Restores the card state saved before the last change. The snapshot list is copied into a new
	 * array that becomes the adapter's cards, then every open screen is re-read with a 500 ms
	 * delay, as UpdateCardServiceStateReceiver does. An empty snapshot leaves everything
	 * unchanged.
	 */
	fun rollbackCardChanges() {
		val rollbackCardsListSize = viewPageVisaCtcAdapter.rollbackCardList.size
		if(rollbackCardsListSize != 0){
			val actualCardsListArray  =  Array(rollbackCardsListSize) { i -> viewPageVisaCtcAdapter.rollbackCardList[i] }
			viewPageVisaCtcAdapter.cards = actualCardsListArray

			//Sync Start Page
			val startPageFragment = supportFragmentManager.findFragmentByTag(VisaCtcStartPageFragment::class.java.toString())
			if(startPageFragment is VisaCtcStartPageFragment){
				startPageFragment.syncCurrentViewStateControls(500)
			}

			//Sync Settings Page
			val settingPageFragment = supportFragmentManager.findFragmentByTag(VisaCtcSettingsFragment::class.java.toString())
			if(settingPageFragment is VisaCtcSettingsFragment){
				settingPageFragment.enableControls()
				settingPageFragment.syncControls(500)
			}

			//Sync Notification Page
			val notificationPageFragment = supportFragmentManager.findFragmentByTag(VisaCtcNotificationFragment::class.java.toString())
			if(notificationPageFragment is VisaCtcNotificationFragment){
				notificationPageFragment.enableControls()
				notificationPageFragment.syncControls(500)
			}

			//Sync Country Controls Page
			val countryControlsFragment = supportFragmentManager.findFragmentByTag(VisaCtcCountrySettingsFragment::class.java.toString())
			if(countryControlsFragment is VisaCtcCountrySettingsFragment){
				countryControlsFragment.enableControls()
				countryControlsFragment.syncControls(500)
			}
		}
	}

	/**
	 * The enable-and-sync step for one fragment type, found by its class-name tag; the reified T
	 * makes the is check possible.
	 */
	inline fun <reified T: VisaCtcFragment> syncFragment(type: KClass<T>) {
		val page = supportFragmentManager.findFragmentByTag(type.java.toString())
		if (page is T) {
			page.enableControls()
			page.syncControls(500)
		}
	}

	/**
	 * Throws if position lies outside the adapter's cards.
	 */
	fun getCardNumber(position: Int) : String {
		return viewPageVisaCtcAdapter.cards[position].maskedCardNumber
	}

	/**
	 * The index comes from the start page, so this is the card selected there, even while a detail
	 * screen for another pos is open.
	 */
	fun getCurrentCardNumber() : String {
		val allCards = viewPageVisaCtcAdapter.cards
		return allCards[visaCtcStartPageFragment.cardPosition].maskedCardNumber
	}
}
