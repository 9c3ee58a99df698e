package com.example.aalberts_app.Helper

import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject

/**
 * MQTT service connection class with Publisher - Subscriber types.
 */
class MQTT {
    private val brokerUrl = helper.broker_url; // API IP ADRESS
    private val clientId = "YOUR_CLIENT_ID"; // Client identifier

    // TOPICS
    private val topicPing = "API/ping";
    private val topicPairing = "API/pairing";
    private val topicUnpairing = "API/unpairing";

    // CONNECTION INFORMATIONS
    private val brokerUserName = "YOUR_BROKER_USER";
    private val brokerPassword = "YOUR_BROKER_PASSWORD".toCharArray();
    /**
     * Instance of the MqttClient class to connect to the server.
     * - brokerUrl: The MQTT server URL.
     * - clientId: Unique identifier to identify the client on the server.
     * - MemoryPersistence(): Configures in-memory storage for temporary data (such as unacknowledged messages).
     */
    val client = MqttClient(brokerUrl, clientId, MemoryPersistence());
    val connOpts = MqttConnectOptions().apply {
        userName = brokerUserName;
        password = brokerPassword;
        isCleanSession = true;
        connectionTimeout = 3;
    };

    // Variables to validate step if success or not :
    var pingResponse = CompletableDeferred<Boolean>();
    // Mutex to secure coroutines
    val mutex = Mutex();

    // Constructor
    init {
        /**
         * Registering the MQTT callbacks.
         * - connectionLost : Logs that the connection to the server was lost
         * - messageArrived: Allows you to retrieve messages from the server based on your subscriptions
         * - deliveryComplete: Logs that a message has been delivered
         */
        client.setCallback(object : MqttCallback {
            override fun connectionLost(cause: Throwable?) {
                println("Connexion perdue : ${cause?.message}");
            }
            override fun messageArrived(topic: String?, message: MqttMessage?) {
                println("Message reçu : $message");
                if(message.toString() == "01") {
                    if(topic == topicPing){Log.w("PING", "PING received");}
                    else if(topic == topicPairing){Log.w("PAIRING","PAIRING completed");}
                    else if(topic == topicUnpairing){Log.w("UNPAIRING","UNPAIRING complete");}
                    CoroutineScope(Dispatchers.IO).launch {
                        mutex.withLock {
                            if (!pingResponse.isCompleted) {
                                pingResponse.complete(true);
                            }
                        }
                    }
                }else {
                    if(message.toString() == "02"){
                        if(topic == topicPairing){Log.w("PAIRING", "PAIRING : SN or ASSET not found in payload");}
                        else if(topic == topicUnpairing){Log.w("UNPAIRING", "UNPAIRING : SN not found in payload");}
                        CoroutineScope(Dispatchers.IO).launch {
                            mutex.withLock {
                                if (!pingResponse.isCompleted) {
                                    pingResponse.complete(true);
                                }
                            }
                        }
                    }
                }
            }
            override fun deliveryComplete(token: IMqttDeliveryToken?) {
                println("Livraison complète");
            }
        });
    }

    /**
     * The broker may close the link while it reads the DISCONNECT; the answer already received still stands, so
     * that is not a failure.
     */
    private fun disconnect() {
        try { client.disconnect() } catch (e: MqttException) { println("Déconnexion interrompue : ${e.message}") }
    }

    /**
     * PING
     */
    suspend fun ping(timeout: Long = 3000): Boolean {
        // Server connection handling and Listener Subscribe
        return withContext(Dispatchers.IO) {
            try {
                if (!client.isConnected) {
                    try {
                        withTimeout(timeout) {
                            client.connect(connOpts);
                        }
                        println("Connexion réussie");
                        helper.serverOnline.postValue(true);
                        client.subscribe(topicPing);
                    } catch (e: MqttException) {
                        println("Échec de connexion")
                        helper.serverOnline.postValue(false);
                        // Abort if not connected
                        return@withContext false
                    } catch (e: TimeoutCancellationException) { // Connection timeout exception catching
                        println("Timeout lors de la connexion");
                        helper.serverOnline.postValue(false);
                        // Abort if not connected
                        return@withContext false
                    }
                }

                //Reset if ping required each-other
                mutex.withLock {
                    if (pingResponse.isCompleted) {
                        pingResponse = CompletableDeferred()
                    }
                }

                // Publish
                client.publish(topicPing, MqttMessage("00".toByteArray()))

                // Timeout exception catching
                val isResponseReceived = try {
                    // Timeout before timout completion
                    withTimeout(timeout) {
                        // Waiting proper server response
                        val response = pingResponse.await()
                        // AFTER RESPONSE //
                        if(response){
                            println("Réponse reçue dans le délai");
                            helper.serverOnline.postValue(true);
                        }else{
                            println("Serveur injoignable");
                            helper.serverOnline.postValue(false);
                        }
                        response // Return true if proper response arrived
                    }
                } catch (e: TimeoutCancellationException) {
                    // If timeout is passed, responseReceived = false;
                    println("Timeout : aucune réponse reçue");
                    helper.serverOnline.postValue(false);
                    false // Return false if Timeout happened
                } finally {
                    //Disconnect
                    if(client.isConnected){
                        disconnect()
                    }
                    println("Déconnecté");
                }
                // Return here if proper server reponse succeed or not
                isResponseReceived
            } catch (e: Exception) {
                // Exception catching
                e.printStackTrace()
                helper.serverOnline.postValue(false);
                // Return false if Exception happened
                false
            }
        }
    }

    fun pairing(sn: String, asset: String, timeout: Long = 3000) {
        CoroutineScope(Dispatchers.IO).launch {
            // Server connection handling and Listener Subscribe
            Log.e("MQTT", "Début de ping()");
            try {
                if (!client.isConnected) {
                    try {
                        client.connect(connOpts);
                        println("Connexion réussie");
                        helper.serverOnline.postValue(true);
                        client.subscribe(topicPairing);
                    } catch (e: MqttException) {
                        println("Échec de connexion")
                        helper.serverOnline.postValue(false);
                        // Abort if not connected
                        return@launch
                    }
                }

                //Reset if ping required each-other
                mutex.withLock {
                    if (pingResponse.isCompleted) {
                        pingResponse = CompletableDeferred()
                    }
                }

                // Publish
                val payload = JSONObject().apply {
                    put("sn", sn);
                    put("asset", asset)
                }
                val payloadString = payload.toString()
                val message = MqttMessage(payloadString.toByteArray(Charsets.UTF_8))
                client.publish(topicPairing, message);

                // Timeout exception catching
                try {
                    // Timeout before timout completion
                    withTimeout(timeout) {
                        // Waiting proper server response
                        val response = pingResponse.await()
                        // AFTER RESPONSE //
                        if(response){
                            println("Réponse reçue dans le délai");
                            helper.serverOnline.postValue(true);
                        }else{
                            println("Serveur injoignable");
                            helper.serverOnline.postValue(false);
                        }
                    }
                } catch (e: TimeoutCancellationException) {
                    // If timeout is passed
                    println("Timeout : aucune réponse reçue");
                    helper.serverOnline.postValue(false);
                } finally {
                    //Disconnect
                    if(client.isConnected){
                        disconnect()
                    }
                    println("Déconnecté");
                }
            } catch (e: Exception) {
                // Exception catching
                e.printStackTrace()
                helper.serverOnline.postValue(false);
            }
        }
    }

    fun unpairing(sn: String, timeout: Long = 3000) {
        CoroutineScope(Dispatchers.IO).launch {
            // Server connection handling and Listener Subscribe
            Log.e("MQTT", "Début de ping()");
            try {
                if (!client.isConnected) {
                    try {
                        client.connect(connOpts);
                        println("Connexion réussie");
                        helper.serverOnline.postValue(true);
                        client.subscribe(topicUnpairing);
                    } catch (e: MqttException) {
                        println("Échec de connexion")
                        helper.serverOnline.postValue(false);
                        // Abort if not connected
                        return@launch
                    }
                }

                //Reset if ping required each-other
                mutex.withLock {
                    if (pingResponse.isCompleted) {
                        pingResponse = CompletableDeferred()
                    }
                }

                // Publish
                val payload = JSONObject().apply {
                    put("sn", sn);
                }
                val payloadString = payload.toString()
                val message = MqttMessage(payloadString.toByteArray(Charsets.UTF_8))
                client.publish(topicUnpairing, message);

                // Timeout exception catching
                try {
                    // Timeout before timout completion
                    withTimeout(timeout) {
                        // Waiting proper server response
                        val response = pingResponse.await()
                        // AFTER RESPONSE //
                        if(response){
                            println("Réponse reçue dans le délai");
                            helper.serverOnline.postValue(true);
                        }else{
                            println("Serveur injoignable");
                            helper.serverOnline.postValue(false);
                        }
                    }
                } catch (e: TimeoutCancellationException) {
                    // If timeout is passed
                    println("Timeout : aucune réponse reçue");
                    helper.serverOnline.postValue(false);
                } finally {
                    //Disconnect
                    if(client.isConnected){
                        disconnect()
                    }
                    println("Déconnecté");
                }
            } catch (e: Exception) {
                // Exception catching
                e.printStackTrace()
                helper.serverOnline.postValue(false);
            }
        }
    }
}
