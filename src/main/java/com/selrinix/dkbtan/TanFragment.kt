/*
 * Shows a TAN entry screen inside TanActivity and submits the entered TAN through the activity's
 * dkbTanManager. The layout is chosen from the activity's defaultTransactionMethod, and
 * onViewCreated caches the views and the activity, wires the listeners, hands views to the
 * activity's submitTanReceiver and renders the description. The text watcher enables the send
 * button only at six characters. A button click hides the keyboard, checks the device name in
 * binding flows and then calls callCheckTanService, which validates the format, stores the TAN as
 * the signature and submits it together with deviceName. Every other member reads fields set in
 * onViewCreated, so it must run first, and onDestroy unregisters the keyboard listener.
 */
package com.selrinix.dkbtan

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Html
import android.text.InputType
import android.text.TextWatcher
import android.util.Base64
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.selrinix.dkbtan.objects.TanMethod
import com.selrinix.dkbtan.objects.TransactionMethod
import com.selrinix.map.core.plugins.registry.MapCorePluginRegistry
import com.selrinix.map_custom_components.MapSwitchCell
import com.selrinix.mappushtan.MapPushtanPlugin
import com.selrinix.webview.MapCoreWebViewPlugin
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.net.URL

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar

class TanFragment : Fragment() {

    companion object {

        var LOG_TAG = "TanFragment"

        /**
         * Takes no arguments, because every setting is read from the hosting TanActivity.
         */
        fun newInstance(): TanFragment {
            return TanFragment()
        }
    }

    /**
     * Both this and content point to the same root view, assigned in onViewCreated.
     */
    var tanInputView: View? = null
    var content: View? = null
    var tanInputField: EditText? = null
    var tanInputButton: Button? = null
    var tanActivity: TanActivity? = null
    /**
     * Handle from the keyboard visibility registration, kept so onDestroy can unregister the
     * listener.
     */
    var keyboardEventUnregistrar: Unregistrar? = null
    /**
     * Shown while a TAN check or a chipTAN method switch is running; this fragment hides it only
     * after a format error.
     */
    var progressDialog: AlertDialog? = null
    /**
     * Filled in by the send click when a binding applies; otherwise it stays null and is passed to
     * submitTan as is.
     */
    var deviceName: String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // SCA_BINDING and SCA_VERIFICATION share the login layout, SCA_BINDING_OPT and GOOGLE_PAY
        // have their own, and every other value falls back to the default layout; the host must be
        // a TanActivity or the cast throws.
        when {
            (activity as TanActivity).defaultTransactionMethod == TransactionMethod.SCA_BINDING.value -> {
                return inflater.inflate(R.layout.fragment_tan_sca_login, container, false)
            }
            (activity as TanActivity).defaultTransactionMethod == TransactionMethod.SCA_BINDING_OPT.value -> {
                return inflater.inflate(R.layout.fragment_tan_sca_binding, container, false)
            }
            (activity as TanActivity).defaultTransactionMethod == TransactionMethod.SCA_VERIFICATION.value -> {
                return inflater.inflate(R.layout.fragment_tan_sca_login, container, false)
            }
            (activity as TanActivity).defaultTransactionMethod == TransactionMethod.GOOGLE_PAY.value -> {
                return inflater.inflate(R.layout.fragment_tan_googlepay, container, false)
            }
            else -> {
                return inflater.inflate(R.layout.fragment_tan, container, false);
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Fills the usage text from tan.text, and shows a decoded image when that text carries an
     * embedded base64 string; tan.text must be non-null or the !! throws.
     */
    fun renderDescription() {
        val tanUsage = content!!.findViewById<TextView>(R.id.tan_usage)

        val hhdUcStr = extractQrCodeBase64Str(tanActivity?.tan?.text!!)
        if (!hhdUcStr.isNullOrBlank()) {
            var hbciText = extractHbciText(tanActivity?.tan?.text!!)
            val scaText =
                "1. Stecken Sie die Girokarte (${extractTanMedium1(tanActivity?.tan?.text!!)}) in den TAN-Generator.<br/><br/>2. $hbciText"
            // Base64.decode throws IllegalArgumentException when the string is not valid base64.
            val decodedString: ByteArray = Base64.decode(hhdUcStr, Base64.DEFAULT)
            var decodedByte: Bitmap? = null
            // Above API 25 the image is decoded at full size; on 25 and below inSampleSize 2
            // halves each side, so a 300x300 source becomes 150x150.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
            } else {
                val options = BitmapFactory.Options()
                options.inSampleSize = 2
                decodedByte =
                    BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size, options)
            }
            val tanUsageImg = content!!.findViewById<ImageView>(R.id.tan_usage_img)
            // On a device with density 2.0, the 150 dp minimum becomes 300 px.
            tanUsageImg.minimumHeight = dpToPx(150).toInt()
            tanUsageImg.minimumWidth = dpToPx(150).toInt()
            tanUsageImg.setImageBitmap(decodedByte)
            tanUsageImg.visibility = View.VISIBLE
            // In non-SCA flows the two numbered steps replace the extracted text; SCA flows show
            // the extracted text alone.
            if (!isSca()) {
                hbciText = scaText
            }
            // FROM_HTML_MODE_COMPACT needs API 24; older devices use the single-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tanUsage.setText(
                    Html.fromHtml(
                        hbciText,
                        Html.FROM_HTML_MODE_COMPACT
                    )
                )
            } else {
                tanUsage.setText(Html.fromHtml(hbciText))
            }
        } else {
            // With no embedded image, the whole tan.text is rendered as HTML.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tanUsage.setText(
                    Html.fromHtml(
                        tanActivity?.tan?.text!!,
                        Html.FROM_HTML_MODE_COMPACT
                    )
                )
            } else {
                tanUsage.setText(Html.fromHtml(tanActivity?.tan?.text!!))
            }
        }
        // The pushTAN app hands back the TAN for the order shown; the TAN field fills in.
        if (tanActivity!!.defaultSignMethod == TanMethod.PUSHTAN) {
            // The bridge is keyed by the order reference, and its handler runs on the main looper,
            // rebroadcasting the received value as the "tan" extra of a local
            // "tanFromProviderBridge" intent; returning true marks the message as handled.
            MapPushtanPlugin(tanActivity!!).createBridge(tanActivity!!.tan!!.orderReference, Handler(tanActivity!!.mainLooper) {
                LocalBroadcastManager.getInstance(tanActivity!!).sendBroadcast(Intent("tanFromProviderBridge").putExtra("tan", it.data.getString("tan")))
                true
            })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        content = view
        tanInputView = view
        // The order below matters: tanActivity is set before anything that dereferences it, and
        // renderDescription runs only after it.
        tanActivity = activity as TanActivity

        progressDialog = getProgressDialog(tanActivity!!)

        tanInputField = view.findViewById(R.id.tan_input_field)
        // setRawInputType asks for a numeric keyboard without replacing the field's key listener
        // or transformation method.
        tanInputField?.setRawInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)

        tanInputFieldAddTextChangedListener()

        tanInputFieldAddOnKeyListener()

        onKeyboardVisibilityChanged()

        tanInputButton = view.findViewById(R.id.button_send)
        // The button starts dimmed and disabled until the text watcher sees six characters.
        tanInputButton?.alpha = 0.4f;
        tanInputButton?.setEnabled(false)
        tanInputButtonAddOnClickListener()

        /* SCA */
        val chipToggle = view.findViewById<LinearLayout>(R.id.chip_toggle_wrapper)
        // The chipTAN toggle is hidden by default and shown only for the two chipTAN methods in
        // SCA flows.
        chipToggle.setVisibility(View.GONE)
        if (tanActivity!!.defaultSignMethod == TanMethod.CHIPTAN_MANUELL || tanActivity!!.defaultSignMethod == TanMethod.CHIPTAN_QR) {
            if (isSca()) {
                val tanScaChipToggleLink = view.findViewById<TextView>(R.id.chip_toggle_link)
                chipToggle.setVisibility(View.VISIBLE)
                tanScaChipToggleLink.setVisibility(View.VISIBLE)
                // The link offers whichever chipTAN variant is not currently active.
                tanScaChipToggleLink.setText(
                    if (tanActivity!!.defaultSignMethod == TanMethod.CHIPTAN_MANUELL) resources.getString(
                        R.string.tan_sca_chip_toggle_link_qr
                    ) else resources.getString(R.string.tan_sca_chip_toggle_link_regular)
                )
                tanScaChipToggleLink.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // The dialog is shown here and left open for the method change to finish.
                        progressDialog?.show()
                        val chipTanMethod =
                            if (tanActivity!!.defaultSignMethod == TanMethod.CHIPTAN_MANUELL) TanMethod.CHIPTAN_QR.value else TanMethod.CHIPTAN_MANUELL.value
                        tanActivity!!.dkbTanManager!!.changeChipTanMethod(chipTanMethod)
                    }
                })
            }
        }
        /* SCA */

        //Receiver
        tanActivity!!.submitTanReceiver.tanInputView = tanInputView!!
        // The receiver is given this view, the activity and the resources on each view creation,
        // so it always holds the current view.
        tanActivity!!.submitTanReceiver.tanActivity = tanActivity!!
        tanActivity!!.submitTanReceiver.resources = resources

        renderDescription()

        // Device binding controls, delete, card-lost and no-TAN links exist only in the
        // SCA_BINDING flow.
        if ((activity as TanActivity).defaultTransactionMethod == TransactionMethod.SCA_BINDING.value) {
            val deviceBindingSwitch = view.findViewById<MapSwitchCell>(R.id.device_binding_switch)
            // When the activity preallocates a binding, the switch starts checked and the device
            // name field is visible.
            if ((activity as TanActivity).preallocateBinding) {
                deviceBindingSwitch.switchCell.switchSettingsCell.setChecked(true)
                view.findViewById<TextInputLayout>(R.id.device_name_input_layout)
                    .setVisibility(View.VISIBLE)
            } else {
                content!!.findViewById<TextInputLayout>(R.id.device_name_input_layout)
                    .setVisibility(View.GONE)
            }
            view.findViewById<MapSwitchCell>(R.id.device_binding_switch).switchCell.switchSettingsCell
                .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(
                        compoundButton: CompoundButton?, isChecked: Boolean
                    ) {
                        if (isChecked) {
                            content!!.findViewById<TextInputLayout>(R.id.device_name_input_layout)
                                .setVisibility(View.VISIBLE)
                        } else {
                            content!!.findViewById<TextInputLayout>(R.id.device_name_input_layout)
                                .setVisibility(View.GONE)
                        }
                    }
                })

            //Delete Binding Link
            val deleteBinding = content!!.findViewById<TextView>(R.id.delete_binding)
            // The delete link is offered only when the activity already has a binding.
            if ((activity as TanActivity).hasBinding) {
                makeLink(deleteBinding, DELETE_BINDING_PATH)
            } else {
                deleteBinding.visibility = View.GONE
            }
            val cardLost = content!!.findViewById<TextView>(R.id.card_lost)
            makeLink(cardLost, CARD_LOST_PATH)

            val noTan = content!!.findViewById<TextView>(R.id.no_tan)
            if (tanActivity!!.defaultSignMethod == TanMethod.PUSHTAN) {
                makeLink(noTan, PUSH_TAN_PATH)
            } else {
                noTan.visibility = View.GONE
            }
        }
    }

    /* SCA methods */

    private fun isSca(): Boolean {
        // Only SCA_BINDING and SCA_BINDING_OPT count as SCA here; SCA_VERIFICATION does not.
        return (activity as TanActivity).defaultTransactionMethod == TransactionMethod.SCA_BINDING.value
                || (activity as TanActivity).defaultTransactionMethod == TransactionMethod.SCA_BINDING_OPT.value
    }

    fun makeLink(text: TextView, path: String) {
        text.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                val mapWebViewPlugin: MapCoreWebViewPlugin =
                    MapCorePluginRegistry.instance().lookupObjectInGlobalSpace(MapCoreWebViewPlugin.CLX_MAP_GLOBAL_NAME) as MapCoreWebViewPlugin
                val baseUrl: URL = URL(mapWebViewPlugin.webView.url)
                val newUrl = "https://${baseUrl.host}" + path
                mapWebViewPlugin.webView.loadUrl(newUrl)

                val activity = context as Activity
                // The same intent, now carrying CancelReason.REDIRECT, is returned as the
                // cancelled result.
                activity.intent.putExtra("CANCEL_REASON", CancelReason.REDIRECT)
                activity.setResult(Activity.RESULT_CANCELED, activity.intent)
                activity.finish()
            }
        })
    }

    fun onKeyboardVisibilityChanged() {
        // When the keyboard opens, the scroll view is moved so that the bottom of its last child
        // is visible.
        keyboardEventUnregistrar = KeyboardVisibilityEvent.registerEventListener(activity!! as Activity,
            object : KeyboardVisibilityEventListener {
                override fun onVisibilityChanged(isOpen: Boolean) {
                    if (isOpen) {
                        val contentView: View =
                            content?.findViewById<ScrollView>(R.id.tan_scroll_view)?.getChildAt(
                                content?.findViewById<ScrollView>(R.id.tan_scroll_view)
                                    ?.getChildCount()!! - 1
                            )!!
                        // Example: child bottom 1200, padding bottom 20, scrollY 300, height 800
                        // gives diff 120, so the view scrolls down 120 px; a negative diff scrolls
                        // up instead.
                        val diff: Int = (contentView.getBottom() + content?.findViewById<ScrollView>(
                            R.id.tan_scroll_view
                        )
                            ?.getPaddingBottom()!!
                                - (content?.findViewById<ScrollView>(R.id.tan_scroll_view)
                            ?.getScrollY()!! + content?.findViewById<ScrollView>(R.id.tan_scroll_view)!!.getHeight()))
                        // scroll so the bottom of the content becomes visible
                        content!!.findViewById<ScrollView>(R.id.tan_scroll_view)
                            .smoothScrollBy(0, diff)
                    }
                }
            })
    }

    fun tanInputButtonAddOnClickListener() {
        tanInputButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The button is disabled first so a second tap cannot submit again while this one
                // is running.
                tanInputButton!!.setEnabled(false)
                tanInputButton?.alpha = 0.4f;

                //hide keyboard
                val imm: InputMethodManager =
                    activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Without a focused view a fresh View is used; its window token is null.
                var view: View? = activity!!.getCurrentFocus()
                if (view == null) {
                    view = View(activity)
                }
                view.clearFocus()
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0)

                /* SCA */
                val isBindingTransaction: Boolean =
                    (activity as TanActivity).defaultTransactionMethod == TransactionMethod.SCA_BINDING.value
                // A device name is required in SCA_BINDING_OPT always, and in SCA_BINDING only
                // while the binding switch is checked.
                if ((activity as TanActivity).defaultTransactionMethod == TransactionMethod.SCA_BINDING_OPT.value || (isBindingTransaction && getView()!!.findViewById<MapSwitchCell>(
                        R.id.device_binding_switch
                    ).switchCell.switchSettingsCell.isChecked())
                ) {
                    val deviceName =
                        getView()!!.findViewById<TextInputEditText>(R.id.device_name_input_field)
                            .getText()
                    // An empty name shows a toast, re-enables the button and returns without
                    // submitting.
                    if (deviceName.isNullOrEmpty()) {
                        Toast.makeText(
                            context, "Bitte den Gerätenamen vergeben", Toast.LENGTH_SHORT
                        ).show()
                        tanInputButton!!.setEnabled(true)
                        tanInputButton?.alpha = 1f;
                        return
                    } else {
                        // The label is needed because the local val deviceName shadows the field.
                        this@TanFragment.deviceName =
                            getView()!!.findViewById<TextInputEditText>(R.id.device_name_input_field)
                                .getText()
                                .toString()
                    }
                }
                /* SCA */
                /* we can call checkTanService only after deviceName has been set */
                callCheckTanService()
            }
        })
    }

    fun tanInputFieldAddTextChangedListener() {
        tanInputField?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(
                s: CharSequence?, start: Int, count: Int, after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Example: "12345" and "1234567" leave the button disabled, "123456" enables it;
                // six spaces also stay disabled because of the trim check.
                if (s.trim().isNotEmpty() && s.length == 6) {
                    tanInputButton?.alpha = 1f;
                    tanInputButton?.setEnabled(true)
                } else {
                    tanInputButton?.alpha = 0.4f;
                    tanInputButton?.setEnabled(false)
                }
            }
        })
    }

    fun tanInputFieldAddOnKeyListener() {
        // Enter submits directly, skipping the click handler's keyboard hiding and device name
        // check, so deviceName keeps its last stored value.
        tanInputField?.setOnKeyListener { view, keyCode, event ->
            // If the event is a key-down event on the "enter" button
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                callCheckTanService()
                true
            } else false
        }
    }

    /**
     * Resets the error styling, validates the TAN with checkTanFormat, and either shows an error
     * or stores the TAN as the signature and submits it.
     */
    fun callCheckTanService() {
        progressDialog?.show()
        val inputLayout = tanInputView?.findViewById<TextInputLayout>(R.id.tan_input_layout)

        inputLayout!!.setErrorTextAppearance(R.style.TanInputErrorLayout)
        inputLayout!!.setHintTextAppearance(R.style.TanInputStandardLayout)
        // An empty string clears any error left from an earlier attempt.
        inputLayout!!.setError("")

        val tan: String = tanInputField?.text.toString()
        if (!checkTanFormat(tan)) {
            //Error handling in case tan wrong format
            inputLayout!!.setHintTextAppearance(R.style.TanInputErrorLayout)
            inputLayout!!.error = resources.getString(R.string.invalid_tan_input)
            tanInputField?.requestFocus()
            // Clearing the text fires the watcher, which disables the button; the lines below then
            // enable it again, leaving it active on an empty field.
            tanInputField?.setText("")
            progressDialog?.hide()
            tanInputButton!!.setEnabled(true)
            tanInputButton?.alpha = 1f;
            return
        }

        tanInputButton?.setEnabled(false)
        tanInputButton?.alpha = 0.4f;

        // The signature is written onto the activity's shared tan object, which is then handed to
        // submitTan along with deviceName.
        tanActivity!!.tan!!.signature = tan
        (context as TanActivity).dkbTanManager!!.submitTan(tanActivity!!.tan, deviceName)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Null when onViewCreated never ran.
        if (keyboardEventUnregistrar != null) {
            keyboardEventUnregistrar!!.unregister()
        }
    }

    override fun onResume() {
        super.onResume()
        // The button is looked up again through the activity's view tree, and its state is
        // recomputed with the same six-character rule as the text watcher; tanInputField must
        // already be set.
        tanInputButton = activity!!.findViewById(R.id.button_send) as Button?
        if (tanInputField!!.text!!.trim().isNotEmpty() && tanInputField!!.text.length == 6) {
            tanInputButton?.alpha = 1f;
            tanInputButton?.setEnabled(true)
        } else {
            tanInputButton?.alpha = 0.4f;
            tanInputButton?.setEnabled(false)
        }
    }

    fun dpToPx(dp: Int): Float {
        // Uses the system display density rather than the fragment's resources; 150 dp at density
        // 2.75 gives 412.5, which callers truncate to 412 with toInt.
        return dp * Resources.getSystem().getDisplayMetrics().density
    }
}
