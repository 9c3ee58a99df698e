package com.example.aalberts_app.Helper

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.text.InputFilter
import android.text.Spanned
import androidx.core.app.ActivityCompat
import androidx.lifecycle.MutableLiveData

class helper {

    companion object {

        /**
         * Reading this before it is assigned throws.
         */
        lateinit var contextGlobal: Context

        var extendedLog : Boolean = false
        var isAppRunning : Boolean = false
        var scan_asset : Boolean = false
        var scan_sn : Boolean = false

        // Variables LiveData pour suivre les différentes étapes et erreurs de l'application
        var serverOnline : MutableLiveData<Boolean> = MutableLiveData(false)
        var startActionEnded : MutableLiveData<Boolean> = MutableLiveData(false)
        var initVariableError : MutableLiveData<Boolean> = MutableLiveData(false)
        var checkTracerError : MutableLiveData<Boolean> = MutableLiveData(false)
        var visibleTracerError : MutableLiveData<Boolean> = MutableLiveData(false)
        var checkAssetError : MutableLiveData<Boolean> = MutableLiveData(false)
        var pairingError : MutableLiveData<Boolean> = MutableLiveData(false)
        var unpairingError : MutableLiveData<Boolean> = MutableLiveData(false)

        // Variables pour afficher des messages
        var popupVal : String = "Collecte des données..."
        var progressText : String = ""
        var apiSuccess : String = ""

        // Variables pour stocker les informations d'authentification (tokens)
        var token : String = ""
        var token_end : String = ""

        // Variables liées aux applications (nom et ID) et applications cibles
        var app_name : MutableLiveData<String> = MutableLiveData("")
        var app_id : MutableLiveData<String> = MutableLiveData("")
        var app_name_cible : String = "AALBERTS SURFACE TECHNOLOGIES"
        var app_id_cible : String = "YOUR_APP_ID"

        // Adresses des serveurs : l'API REST de la plateforme et le broker MQTT, joint en TLS (ssl://)
        // pour que son identifiant et son mot de passe ne circulent pas en clair
        var api_url : String = "https://api.kheiron-sp.io:443"
        var broker_url : String = "ssl://203.0.113.10:8883"

        // Classe pour représenter les références des templates
        data class Templates(
            val reference: String,
            val name: String,
            val type: Int
        )
        val templates_references = mutableListOf<Templates>()

        // Variables pour stocker les informations binding liées à Tracer et Assets
        var bindingRef_Tracer_View : String = ""
        var bindingRef_Asset_View : String = ""
        var bindingRef_Asset_Group_View : String = ""

        // Classes pour les appareils (Devices)
        data class Devices(
            val id: Int,
            val name: String,
            val identifier: String
        )
        val device_list = mutableListOf<Devices>()

        // Classe pour l'ID du groupe d'accès (Access Group ID)
        data class AccessGroupID(
            val id: Int,
            val name: String,
            val details: String
        )
        val access_group_id = mutableListOf<AccessGroupID>()

        // Classe pour la liste des groupes
        data class GroupList(
            val id: Int,
            val name: String,
            val templateReference: String,
            val parentId: Int,
            val accessGroupId: Int
        )
        val group_list = mutableListOf<GroupList>()

        // Variables pour la gestion des permissions
        var permissions = arrayOf<String>()
        val PERM_REQUEST = 1409

        var scanned_device = ""
        var scanned_asset = ""

        // Filtre de saisie qui ne garde que les caractères hexadécimaux des positions source inférieures à maxLength
        class HexadecimalInputFilter(private val maxLength: Int = 8) : InputFilter {
            override fun filter(
                source: CharSequence?,
                start: Int,
                end: Int,
                dest: Spanned?,
                dstart: Int,
                dend: Int
            ): CharSequence? {
                // Null tells Android to accept the source unchanged. A deletion arrives with an
                // empty source, so deletions always pass through.
                if (source == null || source.isEmpty()) return null
                val newLength = (dest?.length ?: 0) + (end - start) - (dend - dstart)
                val filtered = StringBuilder("")
                // The cap counts source indices, so one edit keeps at most maxLength characters
                // when start is 0. Example: pasting "12zz34ab99" with maxLength 8 looks at
                // "12zz34ab" and keeps "1234ab".
                for (i in start until minOf(end, maxLength)) {
                    if (isHexadecimalChar(source[i])) {
                        filtered.append(source[i])
                    }
                }
                // An empty string rejects the whole insertion when no character is hexadecimal.
                // Otherwise only the kept characters replace the source.
                return if (filtered.isNotEmpty()) filtered.toString() else ""
            }

            private fun isHexadecimalChar(c: Char): Boolean {
                // Upper and lower case are both accepted and left as typed.
                return c in '0'..'9' || c in 'A'..'F' || c in 'a'..'f'
            }
        }

        /**
         * contextGlobal must already be set and must be an Activity. Otherwise the cast or the
         * lateinit read throws.
         */
        fun askPerm() {
            permissions = arrayOf(
                Manifest.permission.INTERNET,
                Manifest.permission.CAMERA
            )
            // The dialog is only requested when at least one permission is missing. The answer
            // comes back with PERM_REQUEST as its request code.
            if (!hasPermissions(permissions)) {
                ActivityCompat.requestPermissions(
                    contextGlobal as Activity,
                    permissions,
                    PERM_REQUEST
                )
            }
        }

        /**
         * An empty array returns true, because all() holds on no elements.
         */
        fun hasPermissions(permissions: Array<String>): Boolean = permissions.all {
            ActivityCompat.checkSelfPermission(contextGlobal, it) == PackageManager.PERMISSION_GRANTED
        }

        fun isInternetAvailable(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network, or no capabilities for it, the result is false.
            val nw = cm.activeNetwork ?: return false
            val actNw = cm.getNetworkCapabilities(nw) ?: return false
            // This checks that the network declares internet access, not that a server is
            // reachable.
            return actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
    }
}
