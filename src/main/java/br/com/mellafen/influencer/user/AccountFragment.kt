/*
 * Lets the signed-in customer edit their profile (name, email, phone, sex, birthdate, password and
 * photo) and send the changes to the server. onViewCreated reads the stored Customer from Prefs,
 * fills and masks the form, and wires the save button and the avatar. A save first checks whether
 * anything differs from that stored copy, then validates the fields, sends a multipart
 * editCustomer request, and on success copies the returned attributes back into the customer and
 * saves it to Prefs. A new photo takes a separate path: permission check, camera or gallery
 * choice, onActivityResult, a downscale into a JPEG file kept in photoFile, and finally upload
 * with the next save.
 */
package br.com.mellafen.influencer.user

import android.Manifest
import android.app.Activity.RESULT_OK
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import br.com.mellafen.influencer.R
import br.com.mellafen.influencer.rest.ResponseApi
import br.com.mellafen.influencer.rest.RestFactory
import br.com.mellafen.influencer.util.getResponseError
import br.com.mellafen.influencer.util.isEmail
import br.com.mellafen.influencer.util.Mask
import br.com.mellafen.influencer.util.Prefs
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.jetbrains.anko.alert
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.io.FileOutputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class AccountFragment : Fragment(), AnkoLogger {

    /**
     * Created when the fragment is constructed and used for every save request.
     */
    val api = RestFactory.createApi()
    lateinit var prefs: Prefs
    /**
     * Local copy of the stored customer; every change check compares the form against it, and it
     * is updated only after a successful save.
     */
    var customer: Customer? = null
    /**
     * Built once in onViewCreated and shown again for each save.
     */
    var dialog: ProgressDialog? = null

    /**
     * Downscaled JPEG picked by the user; while non-null it counts as a change and is uploaded as
     * the "image" part.
     */
    private var photoFile: File? = null
    /**
     * Camera output location, kept here because the camera result callback only gets a result
     * code.
     */
    private var mCameraUri: Uri? = null
    /**
     * Request codes: onActivityResult routes results by the first two, and the third is passed to
     * requestPermissions.
     */
    val CAMERA_REQUEST = 109
    val GALERIA_REQUEST = 148
    val PERMISSIONS_REQUEST = 454

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
            = inflater.inflate(R.layout.fragment_account, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        dialog = ProgressDialog(activity!!)
        dialog?.isIndeterminate = true
        dialog?.setMessage("Enviando dados...")
        dialog?.setCancelable(false)
        prefs = Prefs(activity!!)
        // If Prefs hold no customer, initDados leaves the fields empty.
        customer = prefs.customer

        initMasks()
        initSex()
        initDados()
        initImage()

        view.findViewById<Button>(R.id.btnSalvar).setOnClickListener {
            // The phone is unmasked here, so the change check compares bare digits with the stored
            // phone.
            btnSalvarClicked(view.findViewById<EditText>(R.id.nome).text.toString(),
                view.findViewById<EditText>(R.id.email).text.toString(),
                view.findViewById<EditText>(R.id.senhaNova).text.toString(),
                Mask.unmask(view.findViewById<EditText>(R.id.telefone).text.toString()),
                view.findViewById<EditText>(R.id.sexo).text.toString(),
                view.findViewById<EditText>(R.id.nascimento).text.toString())
        }
        view.findViewById<ImageView>(R.id.image).setOnClickListener {
            fotoClicked()
        }
    }

    private fun initMasks() {
        // Masks format the date as ##/##/#### and the phone as (##) ######### while the user
        // types.
        view!!.findViewById<EditText>(R.id.nascimento).addTextChangedListener(Mask("##/##/####", view!!.findViewById(R.id.nascimento)))
        view!!.findViewById<EditText>(R.id.telefone).addTextChangedListener(Mask("(##) #########", view!!.findViewById(R.id.telefone)))
    }

    private fun initSex() {
        // One dialog is built and reused; picking an item writes it into the sex field and hides
        // the keyboard.
        val builder = activity.alert {
            items(listOf("Masculino", "Feminino")) { _, item, _ ->
                view!!.findViewById<EditText>(R.id.sexo).setText(item)
                closeKeyboard()
            }
            onCancelled { closeKeyboard() }
        }
        view!!.findViewById<EditText>(R.id.sexo).setOnClickListener {
            builder.show()
        }
        // Also opening on focus means the picker appears when the field is reached by moving
        // focus, not only by a tap.
        view!!.findViewById<EditText>(R.id.sexo).setOnFocusChangeListener { _, hasFocus ->
            if(hasFocus) {
                builder.show()
            }
        }
    }

    private fun initDados() {
        customer?.let {
            view!!.findViewById<EditText>(R.id.nome).setText(it.name)
            view!!.findViewById<EditText>(R.id.email).setText(it.email)
            view!!.findViewById<EditText>(R.id.telefone).setText(it.phone)
            view!!.findViewById<EditText>(R.id.sexo).setText(it.sex)
            it.birthdate?.let {
                // Uses the same dd/MM/yyyy pattern that nascimentoDiferente compares against, so
                // an untouched date is not seen as changed.
                view!!.findViewById<EditText>(R.id.nascimento).setText(SimpleDateFormat("dd/MM/yyyy").format(it))
            }
        }
    }

    private fun initImage() {
        Glide.with(this)
            .load(customer?.image)
            .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.ic_avatar_edit))
            .into(view!!.findViewById<ImageView>(R.id.image))
    }

    private fun btnSalvarClicked(nome: String, email: String, senha: String, telefone: String, sexo: String, nascimento: String) {
        // A tap with nothing changed and no new photo does nothing and shows no message.
        if(dadosDiferentes(nome, email, telefone, sexo, nascimento) || senhaDiferente(senha) || photoFile != null) {
           alteraDados(nome, email, telefone, sexo, nascimento, senha)
        }
    }

    private fun alteraDados(nome: String, email: String, telefone: String, sexo: String, nascimento: String, senha: String) {
        // Checks run in order and only the first failure is reported; a request is sent only if
        // name, email and phone all pass.
        when {
            nome.isEmpty() -> Toast.makeText(activity, "Preencha seu nome", Toast.LENGTH_SHORT).show()
            !email.isEmail() -> Toast.makeText(activity, "Preencha um email válido", Toast.LENGTH_SHORT).show()
            telefone.isEmpty() -> Toast.makeText(activity, "Digite um telefone com DDD", Toast.LENGTH_SHORT).show()
            else -> {
                dialog?.setMessage("Enviando dados...")
                dialog?.show()
                customer?.let {
                    var nascimentoString: String? = null
                    if (nascimento.isNotEmpty()) {
                        try {
                            // Converts the form date to the server format, e.g. "25/12/1990"
                            // becomes "1990-12-25"; SimpleDateFormat is lenient by default, so
                            // "31/02/1990" rolls over to "1990-03-03" rather than failing.
                            nascimentoString = SimpleDateFormat("yyyy-MM-dd").format(SimpleDateFormat("dd/MM/yyyy").parse(nascimento))
                        } catch (e: ParseException) {
                            e.printStackTrace()
                            dialog?.dismiss()
                            Toast.makeText(activity, "Preencha uma data de nascimento válida", Toast.LENGTH_SHORT).show()
                            // Leaves the let block, so no request is sent for a date that cannot
                            // be parsed, such as a half-typed "12/05".
                            return@let
                        }
                    }
                    // The new password is sent only when it differs from the stored one; in that
                    // case the stored password goes in the confirmation field.
                    var password: String? = senha
                    var passwordConfirmation: String? = null
                    if (senhaDiferente(senha)) {
                        passwordConfirmation = it.password
                    } else {
                        password = null
                    }
                    var file: MultipartBody.Part? = null
                    if (photoFile != null) {
                        file = MultipartBody.Part.createFormData("image", photoFile?.name, RequestBody.create(MediaType.parse("image/*"), photoFile))
                    }

                    // Sex is sent as its first letter ("Masculino" becomes "M"), and empty
                    // optional fields are passed as null parts; a missing id is sent as 0.
                    api.editCustomer("Bearer ${it.token}", it.id ?: 0,
                        RequestBody.create(MediaType.parse("text/plain"), nome),
                        RequestBody.create(MediaType.parse("text/plain"), Mask.unmask(telefone)),
                        RequestBody.create(MediaType.parse("text/plain"), email),
                        if (sexo.isNotEmpty()) RequestBody.create(MediaType.parse("text/plain"), sexo.first().toString()) else null,
                        if (nascimentoString != null) RequestBody.create(MediaType.parse("text/plain"), nascimentoString) else null,
                        file,
                        if (passwordConfirmation != null) RequestBody.create(MediaType.parse("text/plain"), passwordConfirmation) else null,
                        if (password != null) RequestBody.create(MediaType.parse("text/plain"), password) else null
                    )
                        .enqueue(object : Callback<ResponseApi<Customer>> {
                            override fun onFailure(call: Call<ResponseApi<Customer>>?, t: Throwable?) {
                                // Stops if the fragment has been detached from its activity while
                                // the request ran.
                                if (activity == null) return
                                dialog?.dismiss()
                                t?.printStackTrace()
                                Toast.makeText(activity, "Não foi possível alterar seus dados", Toast.LENGTH_SHORT).show()
                            }

                            override fun onResponse(call: Call<ResponseApi<Customer>>?, response: Response<ResponseApi<Customer>>?) {
                                // Null when the body or its data is missing, which sends control
                                // to the error branch.
                                val attributes = response?.body()?.data?.get(0)?.attributes
                                if (attributes != null) {
                                    info { "dados diferentes ${dadosDiferentes(nome, email, telefone, sexo, nascimento)} / senha diferente ${senhaDiferente(senha)} / file!=null ${photoFile != null}" }
                                    // Runs before any field is copied, so it still compares the
                                    // form with the old values and decides which groups the server
                                    // result replaces.
                                    if (dadosDiferentes(nome, email, telefone, sexo, nascimento)) {
                                        customer?.phone = attributes.phone
                                        customer?.email = attributes.email
                                        customer?.name = attributes.name
                                        customer?.sex = attributes.sex
                                        customer?.birthdate = attributes.birthdate
                                    }
                                    if (photoFile != null) {
                                        customer?.image = attributes.image
                                    }
                                    if (senhaDiferente(senha)) {
                                        // Keeps the typed password locally so a later
                                        // senhaDiferente compares against the new value.
                                        customer?.password = senha
                                    }
                                    // Saved before the view check, so the update persists even if
                                    // the screen is gone.
                                    prefs.customer = customer
                                    // The screen may have been left while the request ran.
                                    val view = view ?: return
                                    // Clearing the field makes senhaDiferente false on the next
                                    // save.
                                    view.findViewById<EditText>(R.id.senhaNova).setText("")
                                    dialog?.dismiss()
                                    Toast.makeText(activity, "Seus dados foram atualizados!", Toast.LENGTH_SHORT).show()
                                } else {
                                    if (activity == null) return
                                    dialog?.dismiss()
                                    // Shows the detail text from the error body, or a generic
                                    // message when it cannot be read.
                                    val msg = this@AccountFragment.getResponseError<Any>(response?.errorBody()?.string())?.errors?.detail ?: "Não foi possível atualizar seu dados"
                                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                                }
                            }
                        })
                }
            }
        }
    }


    /**
     * Birthdate counts only when the field has text; clearing a stored date alone is not treated
     * as a change.
     */
    private fun dadosDiferentes(nome: String, email: String, telefone: String, sexo: String, nascimento: String): Boolean {
        when {
            nascimento.isNotEmpty() -> {
                return nome != customer?.name || email != customer?.email || telefone != customer?.phone || sexo != customer?.sex || nascimentoDiferente(nascimento)
            }
            else -> return nome != customer?.name || email != customer?.email || telefone != customer?.phone || sexo != customer?.sex
        }
    }

    /**
     * With no stored date, any text is a change; otherwise the text is compared with the stored
     * date formatted dd/MM/yyyy, e.g. typed "05/03/1990" against a stored 5 March 1990 gives
     * false.
     */
    private fun nascimentoDiferente(newBirthdate: String): Boolean {
        val oldDate = customer?.birthdate
        return if(oldDate == null) {
            newBirthdate.isNotEmpty()
        } else {
            newBirthdate != SimpleDateFormat("dd/MM/yyyy").format(oldDate)
        }
    }

    /**
     * An empty password field means keep the current password.
     */
    private fun senhaDiferente(senha: String): Boolean {
        return senha.isNotEmpty() && senha != customer?.password
    }


    /**
     * The camera writes into mCameraUri (set in escolherFotoCamera), so that URI, not the result
     * intent, is the source.
     */
    fun onCameraResult(resultCode: Int) {
        if (resultCode == RESULT_OK) {
            mCameraUri?.let {
                resizeImage(it)
            }
        }
    }

    /**
     * A cancelled pick or a result without data leaves photoFile unchanged.
     */
    fun onGalleryResult(resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            data?.data?.let {
                resizeImage(it)
            }
        }
    }

    /**
     * função que cria um arquivo para gravar a foto capturada com a camera
     */
    internal fun escolherFotoCamera() {
        // If the file cannot be created, no camera is launched and nothing is reported.
        val file = createImageFile()
        if (file != null) {
            // The authority is the package name plus ".fileprovider"; FileProvider requires a
            // provider declared with exactly that authority.
            mCameraUri = FileProvider.getUriForFile(activity!!, activity!!.packageName + ".fileprovider", file)
            val intentCamera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri)
            // Gives the camera app access to the content URI it must write to.
            intentCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivityForResult(intentCamera, CAMERA_REQUEST)
        }
    }

    /**
     * abre um intent para selecionar arquivos da galeria/filesystem
     */
    internal fun escolherFotoGaleria() {
        // Opens the picker over the shared image collection, restricted to image types.
        val intentGalery = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intentGalery.type = "image/*"
        startActivityForResult(intentGalery, GALERIA_REQUEST)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with any other request code are ignored.
        if (requestCode == CAMERA_REQUEST) {
            onCameraResult(resultCode)
        } else if (requestCode == GALERIA_REQUEST) {
            onGalleryResult(resultCode, data)
        }
    }

    fun fotoClicked() {
        // Both permissions are needed: the camera for capture and storage writing because
        // createCompressedImage saves into the public Pictures folder.
        if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            mostrarDialogEscolha()
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSIONS_REQUEST)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Succeeds only when both permissions come back granted; an empty result (e.g. a cancelled
        // request) or any denial shows the alert instead.
        if (grantResults.size == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            mostrarDialogEscolha()
        } else {
            activity.alert("As permissões de acesso devem estar ativadas para enviar um arquivo.") {
                positiveButton(android.R.string.ok) {}
            }.show()
        }
    }

    private fun mostrarDialogEscolha() {
        activity.alert {
            // Item index 0 opens the camera and index 1 the gallery.
            items(listOf("Capturar imagem", "Escolher da galeria")) { _, i ->
                when (i) {
                    0 -> escolherFotoCamera()
                    1 -> escolherFotoGaleria()
                }
            }
        }.show()
    }

    fun resizeImage(imageUri: Uri?) {
        // Any failure is only logged; a null result from createCompressedImage makes updatePhoto
        // show an error toast.
        imageUri?.let {
            try {
                photoFile = createCompressedImage(imageUri)
                updatePhoto()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun updatePhoto() {
        try {
            info { "photoHile $photoFile" }
            if (photoFile != null) {
                // Previews the local file with a circle crop, like the stored avatar in initImage.
                Glide.with(this)
                    .load(photoFile)
                    .apply(RequestOptions.circleCropTransform())
                    .into(view!!.findViewById<ImageView>(R.id.image))
            } else {
                Toast.makeText(activity, "Não foi possível selecionar uma imagem", Toast.LENGTH_SHORT).show()
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    fun createImageFile(): File? {
        try {
            // createTempFile appends random digits to this prefix, so two files made in the same
            // second do not collide.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            val imageFileName = "_JPEG_${timeStamp}_"
            // App-specific external pictures folder; returns null on any failure.
            val storageDir = activity!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            val image = File.createTempFile(imageFileName, ".jpg", storageDir)
            info { "createImageFile: " + image.absolutePath }
            return image
        } catch (e: Exception) {
            return null
        }
    }

    fun createCompressedImage(imageUri: Uri): File? {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "_JPEG_${timeStamp}_"
        // Unlike createImageFile, the result goes to the shared public Pictures folder.
        val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        info { "createCompressedImageGallery: " + imageUri.path }
        try {
            val file = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",  /* suffix */
                    storageDir /* directory */
            )

            var options = BitmapFactory.Options()
            // First pass reads only the dimensions into options; no bitmap is returned.
            options.inJustDecodeBounds = true
            var instr = activity!!.contentResolver.openInputStream(imageUri)
            var bmp = BitmapFactory.decodeStream(instr, null, options)
            // The stream is consumed by the first pass, so it is reopened for the real decode.
            instr.close()
            val reqWidth = 1200
            val reqHeight = 1200


            var outWidht = options.outWidth
            var outHeight = options.outHeight

            // Fits the image into a 1200x1200 box keeping its aspect ratio; e.g. 4000x3000 becomes
            // 1200x900 and 3000x4000 becomes 900x1200, while images already within the box keep
            // their size.
            if(outWidht > reqWidth || outHeight > reqHeight) {
                if(outWidht > outHeight) {
                    outHeight = outHeight * reqWidth / outWidht
                    outWidht = reqWidth

                } else {
                    outWidht = outWidht * reqHeight / outHeight
                    outHeight = reqHeight
                }
            }

            // Picks a power-of-two subsampling so the decoded bitmap stays at least the target
            // size, e.g. 4000x3000 with target 1200x900 decodes at 2000x1500.
            options.inSampleSize = calculateInSampleSize(options, outWidht, outHeight)
            options.inJustDecodeBounds = false
            info { "resizeImageFileGallery: sample size ${options.inSampleSize} / outwidht ${outWidht} outHeight${outHeight} / inWidth ${options.outWidth} inHeight ${options.outHeight}" }
            instr = activity!!.contentResolver.openInputStream(imageUri)
            bmp = BitmapFactory.decodeStream(instr, null, options)
            instr.close()
            FileOutputStream(file, false).use {
                // Scales the decoded bitmap to the exact target size and writes it as JPEG at
                // quality 90, overwriting the temp file.
                Bitmap.createScaledBitmap(bmp, outWidht, outHeight, false).compress(Bitmap.CompressFormat.JPEG, 90, it)
            }

            return file
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure (unreadable URI, decode error, write error) yields null.
            return null
        }
    }

    /**
     * Worked example for 4000x3000 and 1200x900: halves are 2000 and 1500; at 1 both halves meet
     * the target so it doubles to 2, then 1500/2 = 750 < 900 stops it, returning 2.
     */
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        // Images not larger than the target in either dimension are decoded at full size (1).
        if (height > reqHeight || width > reqWidth) {

            val halfHeight = height / 2
            val halfWidth = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize >= reqHeight
                    && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }


    fun closeKeyboard() {
        // Does nothing when no view has focus.
        val inputManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // only when some view has focus:
        activity!!.currentFocus?.let {
            inputManager.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }
}
