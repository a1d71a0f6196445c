/*
 * Drives the tutorial, login, forgotten-password and sign-up screens through the shared driver. It
 * checks three kinds of result: the text of the latest toast, the customer stored in Prefs, and
 * the server's customer list and request paths. Within a test, fields are filled one at a time
 * between clicks on the same screen. That way each click exposes the next validation message in
 * the order the screen checks them.
 */
package br.com.mellafen.influencer

import android.app.AlertDialog
import android.content.Intent
import android.support.v4.view.ViewPager
import android.widget.EditText
import br.com.mellafen.influencer.main.MainActivity
import br.com.mellafen.influencer.tutorial.TutorialActivity
import br.com.mellafen.influencer.user.CadastroActivity
import br.com.mellafen.influencer.user.LoginActivity
import br.com.mellafen.influencer.util.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class UserTest : AppTest() {

    /**
     * Sets the text directly on the current activity's EditText, found by id. No key events are
     * sent.
     */
    private fun type(id: Int, text: String) = driver.current.findViewById<EditText>(id).setText(text)
    /**
     * Re-read on every access. A click that shows no toast would still see the previous message,
     * so each check depends on the click just before it producing a new toast.
     */
    private val toast get() = ShadowToast.getTextOfLatestToast()

    @Test
    fun tutorialPagesEndWithTheLoginPage() {
        val tutorial = driver.launch(Intent(driver.app, TutorialActivity::class.java))
        val pager = tutorial.findViewById<ViewPager>(R.id.pager)
        // Four pages, so index 3 is the last one, where both the sign-up and login buttons are
        // clicked.
        assertEquals(4, pager.adapter!!.count)
        pager.currentItem = 3
        driver.settle()
        driver.click(R.id.btnCadastro)
        assertTrue(driver.current is CadastroActivity)
        // Finishing the sign-up screen and then passing the tutorial to click explicitly means the
        // login button is looked up on the tutorial, not on whatever activity is current.
        driver.current.finish()
        driver.click(R.id.btnLogin, tutorial)
        assertTrue(driver.current is LoginActivity)
    }

    @Test
    fun loginByUsernameStoresTheCustomerAndOpensMain() {
        driver.launch(Intent(driver.app, LoginActivity::class.java))
        // Logs in with the username rather than the e-mail. The stored customer still carries the
        // account's e-mail and the password typed.
        type(R.id.email, "bruna")
        type(R.id.senha, "bruna123")
        driver.click(R.id.btnConfirmar)
        assertTrue(driver.current is MainActivity)
        val stored = Prefs(driver.app).customer!!
        assertEquals("bruna@example.com", stored.email)
        assertEquals("bruna123", stored.password)
        assertNotNull(stored.token)
    }

    @Test
    fun loginChecksAndServerError() {
        val login = driver.launch(Intent(driver.app, LoginActivity::class.java))
        // With both fields empty, the e-mail check fires first. The password check comes next, and
        // only then the server's rejection of the wrong password. The login screen stays current
        // and nothing is stored.
        driver.click(R.id.btnConfirmar)
        assertEquals("Preencha um e-mail ou nome de usuário válido", toast)
        type(R.id.email, "bruna@example.com")
        driver.click(R.id.btnConfirmar)
        assertEquals("Digite sua senha", toast)
        type(R.id.senha, "errada")
        driver.click(R.id.btnConfirmar)
        assertEquals("E-mail, usuário ou senha incorretos", toast)
        assertNull(Prefs(driver.app).customer)
        assertTrue(driver.current === login)
    }

    @Test
    fun forgotPassword() {
        driver.launch(Intent(driver.app, LoginActivity::class.java))
        // A bare username is refused by the forgot-password button, which asks for the registered
        // e-mail.
        type(R.id.email, "bruna")
        driver.click(R.id.btnSenha)
        assertEquals("Preencha seu e-mail cadastrado", toast)
        type(R.id.email, "bruna@example.com")
        driver.click(R.id.btnSenha)
        assertEquals("E-mail enviado para criação de nova senha", toast)
        // After the message for a known e-mail, the last new request must be the change_password
        // path under /v1/apps/1.
        assertEquals("/v1/apps/1/login/change_password", driver.newRequests().last())
        type(R.id.email, "nobody@example.com")
        driver.click(R.id.btnSenha)
        assertEquals("E-mail não cadastrado", toast)
    }

    private fun fillSignUp(email: String, username: String) {
        driver.launch(Intent(driver.app, CadastroActivity::class.java))
        type(R.id.nome, "Ana Souza")
        type(R.id.email, email)
        type(R.id.username, username)
        type(R.id.telefone, "11955554444")
        // Clicking the sex field opens a list dialog. List position 1 is picked, which reaches the
        // server as "F" in the accept test.
        driver.click(R.id.sexo)
        (driver.dialog as AlertDialog).listView.performItemClick(null, 1, 0)
        type(R.id.senha, "segredo1")
        // The confirm click ends with an AlertDialog open. The callers accept or decline it
        // through its buttons.
        driver.click(R.id.btnConfirmar)
    }

    @Test
    fun signUpAcceptSendsTheCustomer() {
        fillSignUp("ana@example.com", "anasouza")
        // The screen shows the phone as "(11) 955554444", while the server receives only the
        // digits "11955554444".
        assertEquals("(11) 955554444", driver.current.findViewById<EditText>(R.id.telefone).text.toString())
        val cadastro = driver.current
        (driver.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        driver.settle()
        val created = driver.server.customers.single { it.username == "anasouza" }
        assertEquals("11955554444", created.phone)
        assertEquals("F", created.sex)
        // Accepting finishes the sign-up screen and shows the confirm-by-e-mail toast.
        assertTrue(cadastro.isFinishing)
        assertEquals("Cadastro feito com sucesso! Confirme seu cadastro pelo e-mail para continuar!", toast)
    }

    @Test
    fun signUpDeclineAndTakenEmail() {
        // Uses an e-mail that already exists, so declining the terms is checked first and
        // accepting then hits the server's duplicate check.
        fillSignUp("bruna@example.com", "anasouza")
        (driver.dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        driver.settle()
        assertEquals("Você precisa aceitar os termos para concluir seu cadastro", toast)
        driver.click(R.id.btnConfirmar)
        (driver.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        driver.settle()
        assertEquals("Este e-mail já está cadastrado", toast)
        // The server's list still holds 2 customers, so neither the declined nor the rejected
        // sign-up added one.
        assertEquals(2, driver.server.customers.size)
    }

    @Test
    fun signUpFieldChecks() {
        driver.launch(Intent(driver.app, CadastroActivity::class.java))
        driver.click(R.id.btnConfirmar)
        assertEquals("Preencha seu nome", toast)
        type(R.id.nome, "Ana")
        type(R.id.email, "ana@")
        driver.click(R.id.btnConfirmar)
        assertEquals("Preencha um e-mail válido", toast)
        type(R.id.email, "ana@example.com")
        type(R.id.username, "ana!")
        driver.click(R.id.btnConfirmar)
        // "ana!" is rejected by the username rule. Only the start of the toast is compared.
        assertTrue(toast!!.startsWith("O nome de usuário deve ter mais de 3 caracteres"))
        type(R.id.username, "ana2")
        driver.click(R.id.btnConfirmar)
        assertEquals("Escolha o sexo", toast)
        // Setting the field text directly is enough to pass the sex check, since the next message
        // is about the password.
        driver.current.findViewById<EditText>(R.id.sexo).setText("Masculino")
        driver.click(R.id.btnConfirmar)
        assertEquals("Escolha uma senha", toast)
    }
}
