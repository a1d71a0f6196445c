// The views of layout/activity_cadastro.xml that its screen reads, found by id, as Kotlin Android
// Extensions generated them (that plugin does not exist for this Maven build).
package kotlinx.android.synthetic.main.activity_cadastro

import android.app.Activity
import android.support.v7.widget.Toolbar
import android.widget.Button
import android.widget.EditText
import br.com.mellafen.influencer.R

val Activity.btnConfirmar: Button get() = findViewById(R.id.btnConfirmar)
val Activity.email: EditText get() = findViewById(R.id.email)
val Activity.nome: EditText get() = findViewById(R.id.nome)
val Activity.senha: EditText get() = findViewById(R.id.senha)
val Activity.sexo: EditText get() = findViewById(R.id.sexo)
val Activity.telefone: EditText get() = findViewById(R.id.telefone)
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.username: EditText get() = findViewById(R.id.username)
