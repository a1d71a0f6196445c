/*
 * Sign-up screen that collects a user's details, validates them, asks for acceptance of the terms
 * and then registers the customer through the REST API. The confirm button reads every field, with
 * the phone unmasked, and hands them to cadastrarCLicked. That method shows a toast for the first
 * check that fails, or opens the terms dialog. Only accepting the terms calls addCustomer, which
 * sends an asynchronous request behind a blocking progress dialog. On success the activity closes;
 * otherwise the server's error detail or a generic message is shown.
 */
package br.com.mellafen.influencer.user

import android.os.Bundle
import br.com.mellafen.influencer.BaseActivity
import br.com.mellafen.influencer.R
import br.com.mellafen.influencer.rest.Api
import br.com.mellafen.influencer.rest.ResponseApi
import br.com.mellafen.influencer.rest.RestFactory
import br.com.mellafen.influencer.util.Mask
import br.com.mellafen.influencer.util.initToolbar
import br.com.mellafen.influencer.util.isEmail
import br.com.mellafen.influencer.util.isUsername
import kotlinx.android.synthetic.main.activity_cadastro.*
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.info
import org.jetbrains.anko.toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CadastroActivity : BaseActivity(), AnkoLogger {

    /**
     * One client per activity instance, used only by addCustomer.
     */
    val api: Api = RestFactory.createApi()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cadastro)
        initToolbar(toolbar)
        setMask()
        initSex()

        btnConfirmar.setOnClickListener {
            val nome = this@CadastroActivity.nome.text.toString()
            val email = this@CadastroActivity.email.text.toString()
            val username = this@CadastroActivity.username.text.toString()
            // The phone is the only field passed through Mask.unmask, and cadastrarCLicked never
            // validates it, so an empty phone is accepted.
            val telefone = Mask.unmask(this@CadastroActivity.telefone.text.toString())
            val sexo = this@CadastroActivity.sexo.text.toString()
            val senha = this@CadastroActivity.senha.text.toString()
            cadastrarCLicked(nome,email,username,telefone,sexo,senha)
        }
    }

    private fun setMask() {
        telefone.addTextChangedListener(Mask("(##) #########",telefone))
    }

    private fun initSex() {
        // A single dialog is built and reused by both listeners below; picking an item writes its
        // text into sexo.
        val builder = alert {
            items(listOf("Masculino","Feminino")) { _, text ,_ ->
                sexo.setText(text)
                closeKeyboard()
            }
        }
        sexo.setOnClickListener {
            builder.show()
        }
        // The click listener covers taps while the field already has focus, when this focus
        // listener would not fire again.
        sexo.setOnFocusChangeListener { _, hasFocus ->
            if(hasFocus) builder.show()
        }
    }

    private fun cadastrarCLicked(nome: String, email: String, username: String, telefone: String, sexo: String, senha: String) {
        // Checks run in this order and stop at the first failure, so only one toast appears per
        // press.
        if(nome.isEmpty()) toast("Preencha seu nome")
        else if(!email.isEmail()) toast("Preencha um e-mail válido")
        else if(!username.isUsername) toast("O nome de usuário deve ter mais de 3 caracteres, conter apenas letras e números, sem caracteres especiais")
        else if(sexo.isEmpty()) toast("Escolha o sexo")
        else if(senha.isEmpty()) toast("Escolha uma senha")
        else {
            alert {
                val view = layoutInflater.inflate(R.layout.dialog_terms, null)
                customView = view
                // sexo has already been checked as non-empty here, so first() has a character to
                // take, for example "Feminino" gives "F".
                positiveButton("Aceito"){
                    // only the initial letter of the chosen sex is sent
                    addCustomer(nome,email,username,telefone,sexo.first().toString(),senha)
                }
                negativeButton("Não aceito"){
                    toast("Você precisa aceitar os termos para concluir seu cadastro")
                }
            }.show()
        }
    }

    fun addCustomer(nome: String, email: String, username: String, telefone: String, sexo: String, senha: String) {
        // Not cancelable, so it stays until one of the two callbacks below dismisses it.
        val dialog = indeterminateProgressDialog(message = "Enviando dados...") {
            setCancelable(false)
        }
        dialog.show()
        // Arguments go in the order nome, telefone, username, email, which differs from this
        // method's own parameter order.
        api.addCustomer(nome,telefone,username,email,sexo,senha).enqueue(object : Callback<ResponseApi<Customer>> {
            override fun onFailure(call: Call<ResponseApi<Customer>>?, t: Throwable?) {
                dialog.dismiss()
                toast("Não foi possível fazer seu cadastro")
                info("failure")
                t?.printStackTrace()
            }
            override fun onResponse(call: Call<ResponseApi<Customer>>?, response: Response<ResponseApi<Customer>>?) {
                dialog.dismiss()
                // Success means the first element of data has non-null attributes; a missing body
                // or missing data counts as failure.
                val customer = response?.body()?.data?.get(0)?.attributes
                if(customer != null){
                    toast("Cadastro feito com sucesso! Confirme seu cadastro pelo e-mail para continuar!")
                    finish()
                } else {
                    // The error body is parsed into a response error, and the generic message is
                    // used when no detail comes back.
                    val error = getResponseError(response?.errorBody()?.string())
                    info("error $error")
                    toast(error?.errors?.detail ?: "Não foi possível fazer seu cadastro")
                }
            }
        })
    }

}
