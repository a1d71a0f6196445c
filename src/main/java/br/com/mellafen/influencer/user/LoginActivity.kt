/*
 * Runs the sign-in screen. The confirm button checks the typed login and password, calls the REST
 * login with the device's Firebase token, and on success saves the returned Customer in Prefs and
 * opens MainActivity. The forgot-password button sends the same field's text to forgotPassword.
 * Both requests run asynchronously through Retrofit's enqueue, each behind a non-cancelable
 * progress dialog that every callback dismisses first. Failed responses go through
 * getResponseError so the server's detail message can replace the generic one, while a Google
 * sign-in flow started with RC_SIGN_IN only has its result logged.
 */
package br.com.mellafen.influencer.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v7.widget.Toolbar
import android.util.Log
import android.widget.Button
import android.widget.Toast

import br.com.mellafen.influencer.BaseActivity
import br.com.mellafen.influencer.R
import br.com.mellafen.influencer.main.MainActivity
import br.com.mellafen.influencer.rest.Api
import br.com.mellafen.influencer.rest.ResponseApi
import br.com.mellafen.influencer.rest.RestFactory
import br.com.mellafen.influencer.util.initToolbar
import br.com.mellafen.influencer.util.isEmail
import br.com.mellafen.influencer.util.Prefs

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.iid.FirebaseInstanceId

import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.startActivity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : BaseActivity() {
    /**
     * Built once when the activity instance is created and shared by both requests.
     */
    val api: Api = RestFactory.createApi()
    /**
     * Request code that onActivityResult compares against to recognise the Google sign-in result.
     */
    private val RC_SIGN_IN = 4533

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        initToolbar(toolbar)

        findViewById<Button>(R.id.btnCadastro).setOnClickListener {
            startActivity<CadastroActivity>()
        }
        // The fields are read at click time, so the latest text is sent.
        findViewById<Button>(R.id.btnConfirmar).setOnClickListener {
            btnConfirmarClicked(
                    findViewById<TextInputEditText>(R.id.email).text.toString(),
                    findViewById<TextInputEditText>(R.id.senha).text.toString())
        }
        findViewById<Button>(R.id.btnSenha).setOnClickListener {
            btnNovaSenhaClicked(findViewById<TextInputEditText>(R.id.email).text.toString())
        }
    }// end onCreate

    /**
     * Only checks that the fields are non-empty; the login field accepts a username too, unlike
     * the password-reset path, which requires an email.
     */
    private fun btnConfirmarClicked(email: String, senha: String) {
        if (email.isEmpty()) {
            Toast.makeText(this, "Preencha um e-mail ou nome de usuário válido", Toast.LENGTH_SHORT).show()
        } else if (senha.isEmpty()) {
            Toast.makeText(this, "Digite sua senha", Toast.LENGTH_SHORT).show()
        } else {
            // Non-cancelable so the user cannot act again while the request is pending; each
            // callback below dismisses it.
            val dialog = indeterminateProgressDialog("Checando dados...") {
                setCancelable(false)
            }
            api.login(email, senha, FirebaseInstanceId.getInstance().token).enqueue(object : Callback<ResponseApi<Customer?>> {
                override fun onFailure(call: Call<ResponseApi<Customer?>>?, t: Throwable?) {
                    dialog.dismiss()
                    Toast.makeText(this@LoginActivity, "Não foi possível fazer login", Toast.LENGTH_SHORT).show()
                    t?.printStackTrace()
                }

                override fun onResponse(call: Call<ResponseApi<Customer?>>?, response: Response<ResponseApi<Customer?>>?) {
                    dialog.dismiss()
                    // Retrofit leaves body() null for error statuses, so customer is then null and
                    // the error branch runs; otherwise the user is the attributes of the first
                    // data entry.
                    val customer = response?.body()?.data?.get(0)?.attributes
                    if (customer != null) {
                        Toast.makeText(this@LoginActivity, "Login feito com sucesso!", Toast.LENGTH_SHORT).show()
                        customer.password = senha
                        Prefs(this@LoginActivity).customer = customer
                        // RESULT_OK tells any caller that started this screen for a result that
                        // login succeeded; finish then closes this screen before MainActivity
                        // opens.
                        setResult(Activity.RESULT_OK)
                        finish()
                        startActivity<MainActivity>()
                    } else {
                        // An error body can be read only once, so its text is kept and passed to
                        // getResponseError; if that yields no detail, the generic message is used.
                        val errorText = response?.errorBody()?.string()
                        val error = getResponseError(errorText)
                        val msgError = error?.errors?.detail
                        Toast.makeText(
                                this@LoginActivity,
                                msgError ?: "Não foi possível fazer login",
                                Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            })
        }
    }

    private fun btnNovaSenhaClicked(email: String) {
        // A reset needs a real email, so isEmail is checked instead of mere non-emptiness.
        if (!email.isEmail()) {
            Toast.makeText(this, "Preencha seu e-mail cadastrado", Toast.LENGTH_SHORT).show()
        } else {
            val dialog = indeterminateProgressDialog("Pedindo nova senha...") {
                setCancelable(false)
            }
            api.forgotPassword(email).enqueue(object : Callback<ResponseApi<Any?>> {
                override fun onFailure(call: Call<ResponseApi<Any?>>?, t: Throwable?) {
                    dialog.dismiss()
                    Toast.makeText(
                            this@LoginActivity,
                            "Não foi possível criar uma nova senha. Tente novamente",
                            Toast.LENGTH_SHORT
                    ).show()
                    t?.printStackTrace()
                }

                override fun onResponse(call: Call<ResponseApi<Any?>>?, response: Response<ResponseApi<Any?>>?) {
                    dialog.dismiss()
                    // Success is judged by the status alone, and the body is ignored.
                    if (response?.isSuccessful == true) {
                        Toast.makeText(
                                this@LoginActivity,
                                "E-mail enviado para criação de nova senha",
                                Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        val error = getResponseError(response?.errorBody()?.string())
                        Toast.makeText(
                                this@LoginActivity,
                                error?.errors?.detail
                                        ?: "Não foi possível criar uma nova senha. Tente novamente",
                                Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            })
        }
    }

    /**
     * Requests the email scope on top of default sign-in; the result arrives in onActivityResult
     * under RC_SIGN_IN.
     */
    private fun btnLoginGoogleClicked() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().build()

        val mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
        startActivityForResult(mGoogleSignInClient.signInIntent, RC_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            // The account is taken from the returned intent and only written to the log, guarded
            // by isLoggable so the message is not built when INFO is off.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            val account = task.result
            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(loggerTag, "name ${account?.displayName} / email ${account?.email} " +
                        "/ foto ${account.photoUrl} / account ${account.account?.name} ${account.account?.type}")
            }
        }
    }
}// end LoginActivity
