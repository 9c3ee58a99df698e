package com.example.aalberts_app.Helper

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Keeps a text log in the app's private files directory, trimmed to maxLines, and exports it by
 * share sheet or to Downloads.
 */
class LogManager(private val context: Context) {
    private val logFileName = "app_logs_AALBERTS.txt"
    private val logFile = File(context.filesDir, logFileName)
    private val maxLines = 1000 // Limite de lignes pour le fichier de logs
    private  lateinit var currentDateTime : LocalDateTime
    private  lateinit var formatter : DateTimeFormatter


    fun addLog(message: String) {
        // Each call reads and rewrites the whole file, so cost grows with the log size up to
        // maxLines.
        val logs = if (logFile.exists()) logFile.readLines().toMutableList() else mutableListOf()

        // Supprimer les sauts de ligne dans chaque entrée
        val logSize = logs.size
        if (logSize > 0) {
            for (i in 0 until logSize) {
                logs[i] = logs[i].replace("\n", "")
            }
        }
        currentDateTime = LocalDateTime.now()
        // Prefix is day-month-year, 24-hour time, then " -> ".
        formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss -> ")
        val stringDateTime = currentDateTime.format(formatter)
        // A message containing line breaks is written as is and read back as several lines, each
        // counting toward maxLines.
        logs.add(stringDateTime + message)
        // Supprimer les lignes les plus anciennes si le nombre maximum de lignes est dépassé
        if (logs.size > maxLines) {
            // One line is added per call, so dropping a single line keeps the cap: 1000 read + 1
            // new = 1001, the oldest goes, 1000 remain.
            logs.removeAt(0)
        }

        // No trailing newline; writeText overwrites the file.
        logFile.writeText(logs.joinToString("\n"))  // Enregistrer le log dans le fichier

        }

    fun clearLogs() {
        if (logFile.exists()) {
            // Truncates instead of deleting, so exists() stays true and an export sends an empty
            // file.
            logFile.writeText("")  // Supprime tout le contenu du fichier de logs
        }
    }


    fun getLogs(): List<String> {
        val logFile = File(context.filesDir, logFileName)
        return if (logFile.exists()) logFile.readLines() else emptyList()
    }

    fun shareLogFile() {
        // Vérifier si le fichier de log existe
        if (logFile.exists()) {
            // Créer un URI pour le fichier
            val fileUri: Uri = FileProvider.getUriForFile(
                context,
                "com.example.aalberts_app.Helper.provider",  // "com.example.aalberts_app.Helper.provider" doit correspondre à ton manifest
                logFile
            )

            // Créer un Intent pour partager le fichier
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"  // Modifier selon le type de fichier
                putExtra(Intent.EXTRA_STREAM, fileUri)  // Ajouter le fichier à l'intent
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)  // Donner la permission de lire l'URI
                // Needed because startActivity from a non-Activity context requires a new task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)  // Assurer que l'activité est dans une nouvelle tâche
            }

            // Ouvrir le menu de partage
            context.startActivity(Intent.createChooser(shareIntent, "Share log file"))
        } else {
            Toast.makeText(context, "The log file does not exist.", Toast.LENGTH_SHORT).show()
        }
    }

    fun saveLogFileToDownloads() {
        if (logFile.exists()) {
            // Pour les versions d'Android inférieures à Q (Android 10)

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Pour les versions Android inférieures à Q (< Android 10)
                    val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    val downloadLogFileName = "app_logs_AALBERTS.txt"
                    val downloadLogFile = File(downloadsDir, downloadLogFileName)

                    // Files.copy without REPLACE_EXISTING throws if the target exists, hence the
                    // delete first; a failed delete ends in the catch below.
                    if (downloadLogFile.exists()) {
                        downloadLogFile.delete()
                    }

                    try {
                        // Définir les chemins source et destination
                        val sourcePath: Path = logFile.toPath()
                        val targetPath: Path = downloadLogFile.toPath()

                        // Copier le fichier
                        Files.copy(sourcePath, targetPath)

                        Toast.makeText(context, "The log file has been copied to the Downloads folder.", Toast.LENGTH_SHORT).show()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        Toast.makeText(context, "Error copying log file to Downloads folder.", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // Pour les versions d'Android 10 et supérieures (Android Q et plus)

                    // Nom du fichier à enregistrer
                    val downloadFileName = logFileName // "app_logs_AALBERTS.txt"

                    // Obtenir l'URI de la collection Downloads
                    val downloadsUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI

                    // Vérifier si un fichier avec le même nom existe déjà et le supprimer
                    val projection = arrayOf(MediaStore.Downloads._ID)
                    // Matches by display name so a repeated export replaces the earlier copy
                    // instead of adding another.
                    val selection = "${MediaStore.Downloads.DISPLAY_NAME} = ?"
                    val selectionArgs = arrayOf(downloadFileName)

                    val cursor = context.contentResolver.query(downloadsUri, projection, selection, selectionArgs, null)
                    cursor?.use {
                        // Only the first matching row is deleted.
                        if (it.moveToFirst()) {
                            val idColumn = it.getColumnIndexOrThrow(MediaStore.Downloads._ID)
                            val id = it.getLong(idColumn)
                            val existingFileUri = Uri.withAppendedPath(downloadsUri, id.toString())

                            // Supprimer l'ancien fichier
                            context.contentResolver.delete(existingFileUri, null, null)
                        }
                    }

                    // Créer un nouveau fichier dans Downloads
                    val values = ContentValues().apply {
                        put(MediaStore.Downloads.DISPLAY_NAME, logFileName)
                        put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                        // RELATIVE_PATH exists only from Q on, which is why this branch handles Q
                        // and later.
                        put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    }

                    // insert returns null on failure, which leads to the toast in the run block.
                    val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    uri?.let {
                        try {
                            // Copier le contenu du fichier de log dans le nouvel URI
                            FileInputStream(logFile).use { inputStream ->
                                context.contentResolver.openOutputStream(it).use { outputStream ->
                                    inputStream.copyTo(outputStream!!)
                                }
                            }
                            Toast.makeText(context, "The log file has been copied to the Downloads folder.", Toast.LENGTH_SHORT).show()
                        } catch (e: IOException) {
                            e.printStackTrace()
                            Toast.makeText(context, "Error copying log file to Downloads folder.", Toast.LENGTH_SHORT).show()
                        }
                    } ?: run {
                        Toast.makeText(context, "Error creating URI for log file.", Toast.LENGTH_SHORT).show()
                    }
                }
            }else {
            Toast.makeText(context, "The log file does not exist.", Toast.LENGTH_SHORT).show()
        }

        }

}
