/*
 * Holds the Terms of Use as twelve numbered sections in Portuguese, English and Spanish, and
 * returns the set for the app's current language. termsSections reads I18n.language on every call
 * and maps it to one of three private top-level lists. Each list holds Pair values: the first
 * element is the numbered heading and the second is the body text. Nothing here derives numbers,
 * formats or pages the sections, so the numbering lives only in the heading strings. The three
 * lists hold the same sections in the same order, so any wording change has to be copied by hand
 * into the other two languages.
 */
package com.valtavia.app.ui.onboarding

import com.valtavia.app.i18n.AppLanguage
import com.valtavia.app.i18n.I18n

/**
 * The when needs no else branch because it covers Pt, En and Es. Used as an expression, it must be
 * exhaustive, so adding a value to AppLanguage stops this compiling until that value gets its own
 * list. The language is read at call time and not cached here. A caller that keeps the returned
 * list keeps the old language after a switch, while one that calls again gets the new one. Each
 * branch returns the stored top-level list itself, so repeated calls for one language return the
 * same instance.
 */
fun termsSections(): List<Pair<String, String>> = when (I18n.language) {
    // Portuguese is the only list whose bodies are split across concatenated literals, so it is
    // the one where a missing trailing space can slip in. A section added or reworded here should
    // also appear in termsEn and termsEs, at the same position and with the same number.
    AppLanguage.Pt -> termsPt
    // For example, with I18n.language set to En, this returns termsEn: its first pair is "1.
    // Acceptance" to the acceptance paragraph, and it holds 12 pairs, like the other two lists.
    AppLanguage.En -> termsEn
    // Spanish maps to termsEs. All three branches return lists of twelve pairs in matching order,
    // so position 4 is the data and privacy section in every language.
    AppLanguage.Es -> termsEs
}

/**
 * Headings carry their own numbers, so inserting or moving a section means renumbering the rest by
 * hand. Because + binds tighter than the infix to, each body's concatenated literals form the
 * whole second element of its Pair. Every piece except the last ends with a space. Dropping one
 * joins two words: "Termos de Uso. " + "Se" gives "Uso. Se", but without that space it gives
 * "Uso.Se". Section 5 spells out what stays on the device and what goes to the ValtaVia server. A
 * change to that handling needs the same edit in this list and the other two.
 */
private val termsPt = listOf(
"1. Aceitação" to
"Ao instalar ou usar o ValtaVia, você concorda com estes Termos de Uso. " +
"Se não concordar, não use o aplicativo.",

"2. O que é o ValtaVia" to
"O ValtaVia é um reprodutor de mídia para listas acessadas com usuário, senha e URL de " +
"servidor. Ele não oferece, vende, hospeda nem distribui canais, filmes, séries ou qualquer " +
"outro conteúdo, e não tem vínculo com fornecedores de listas.",

"3. Listas e conteúdo de terceiros" to
"Todo o conteúdo exibido vem das listas que você adiciona, fornecidas por terceiros escolhidos " +
"por você. O ValtaVia não controla, não verifica e não se responsabiliza por esse conteúdo. Ao " +
"adicionar uma lista, você declara ter o direito legal de acessar o conteúdo dela.",

"4. Uso permitido" to
"O ValtaVia destina-se ao uso pessoal. Não é permitido usá-lo para acessar ou distribuir " +
"conteúdo sem autorização dos titulares dos direitos, nem copiar, modificar, descompilar, " +
"revender ou redistribuir o aplicativo, ou tentar contornar seus mecanismos de segurança.",

"5. Seus dados e privacidade" to
"Usuário, senha e endereço do servidor ficam salvos neste aparelho, com a senha criptografada, " +
"e o app se conecta diretamente ao servidor da sua lista. Favoritos, progresso e ajustes ficam " +
"apenas no aparelho. O app registra no servidor do ValtaVia o endereço MAC e a chave exibidos " +
"na tela (gerados pelo próprio app) para você poder enviar listas pelo site. Ao usar um código " +
"de acesso, o app consulta no servidor do ValtaVia qual endereço corresponde ao código. Ao " +
"enviar uma lista pelo site, os dados dela passam pelo servidor do ValtaVia e a senha é apagada " +
"de lá assim que o aparelho recebe a lista. O ValtaVia não vende nem compartilha esses dados " +
"com terceiros.",

"6. Controle parental" to
"O controle parental esconde as categorias identificadas como adultas pelo nome. É uma " +
"ferramenta de apoio e pode não identificar todo conteúdo impróprio; a supervisão de crianças " +
"e adolescentes continua sendo responsabilidade dos pais ou responsáveis.",

"7. Disponibilidade" to
"O funcionamento das listas depende do servidor do seu fornecedor e da sua conexão com a " +
"internet. O ValtaVia é fornecido no estado em que se encontra, sem garantia de funcionamento " +
"contínuo, livre de falhas ou compatível com todos os aparelhos e listas.",

"8. Limitação de responsabilidade" to
"Na máxima extensão permitida pela lei, o ValtaVia não se responsabiliza por danos decorrentes " +
"do uso ou da impossibilidade de uso do aplicativo, nem pelo conteúdo, qualidade, legalidade, " +
"disponibilidade ou cobrança das listas de terceiros.",

"9. Propriedade intelectual" to
"O nome, a marca, o logotipo e o software ValtaVia pertencem aos seus titulares, e estes termos " +
"não transferem nenhum direito sobre eles além do uso do aplicativo. Nomes, imagens e marcas de " +
"canais, filmes e séries pertencem aos respectivos donos.",

"10. Encerramento" to
"Você pode deixar de usar o ValtaVia a qualquer momento; ao desinstalá-lo, os dados salvos no " +
"aparelho são apagados. O aplicativo pode ser alterado, suspenso ou descontinuado a qualquer " +
"momento.",

"11. Alterações destes termos" to
"Estes termos podem ser atualizados. Quando isso acontecer, o app pedirá que você leia e aceite " +
"a nova versão antes de continuar.",

"12. Legislação aplicável" to
"Estes termos são regidos pelas leis da República Federativa do Brasil, respeitados os direitos " +
"do consumidor previstos na legislação brasileira."
)

/**
 * Each English body is a single literal, so no concatenation happens and there is no
 * trailing-space rule to keep, even though the lines run long. If a body is later split with + as
 * in termsPt, every piece except the last needs its closing space, or two words run together. The
 * twelve pairs follow termsPt in order and numbering. The body of "5. Your data and privacy"
 * states what stays on the device and what goes to the ValtaVia server, so it must keep saying the
 * same thing as the Portuguese and Spanish section 5.
 */
private val termsEn = listOf(
    "1. Acceptance" to
    "By installing or using ValtaVia, you agree to these Terms of Use. If you do not agree, do not use the app.",
    "2. What ValtaVia is" to
    "ValtaVia is a media player for lists accessed with a username, password and server URL. It does not offer, sell, host or distribute channels, movies, series or any other content, and it is not affiliated with list providers.",
    "3. Third-party lists and content" to
    "All content shown comes from the lists you add, provided by third parties of your choice. ValtaVia does not control, verify or take responsibility for that content. By adding a list, you declare that you have the legal right to access its content.",
    "4. Permitted use" to
    "ValtaVia is intended for personal use. You may not use it to access or distribute content without authorization from the rights holders, nor copy, modify, decompile, resell or redistribute the app, or attempt to bypass its security mechanisms.",
    "5. Your data and privacy" to
    "Username, password and server address are stored on this device, with the password encrypted, and the app connects directly to your list's server. Favorites, progress and settings stay only on the device. The app registers the MAC address and key shown on screen (generated by the app itself) with the ValtaVia server so you can send lists from the website. When you use an access code, the app asks the ValtaVia server which address matches the code. When you send a list from the website, its data passes through the ValtaVia server and the password is deleted there as soon as the device receives the list. ValtaVia does not sell or share this data with third parties.",
    "6. Parental control" to
    "Parental control hides categories identified as adult by their name. It is a support tool and may not identify all inappropriate content; supervising children and teenagers remains the responsibility of parents or guardians.",
    "7. Availability" to
    "Lists depend on your provider's server and your internet connection. ValtaVia is provided as is, with no guarantee of continuous, error-free operation or compatibility with every device and list.",
    "8. Limitation of liability" to
    "To the fullest extent permitted by law, ValtaVia is not liable for damages arising from the use of, or inability to use, the app, nor for the content, quality, legality, availability or billing of third-party lists.",
    "9. Intellectual property" to
    "The ValtaVia name, brand, logo and software belong to their owners, and these terms grant no rights over them beyond using the app. Names, images and trademarks of channels, movies and series belong to their respective owners.",
    "10. Termination" to
    "You may stop using ValtaVia at any time; uninstalling it deletes the data saved on the device. The app may be changed, suspended or discontinued at any time.",
    "11. Changes to these terms" to
    "These terms may be updated. When that happens, the app will ask you to read and accept the new version before continuing.",
    "12. Governing law" to
    "These terms are governed by the laws of the Federative Republic of Brazil, without prejudice to consumer rights under Brazilian law."
)

/**
 * Spanish uses the same layout as termsEn: one literal per body, and twelve numbered headings in
 * the termsPt order. The headings are the first element of each pair and carry their numbers as
 * literal text. For example, inserting a section between 4 and 5 means renumbering "5. Tus datos y
 * privacidad" through "12. Legislación aplicable" to 6 through 13 by hand. The same insertion must
 * go into termsPt and termsEn so that all three lists keep the same length and
 * position-for-position matching.
 */
private val termsEs = listOf(
    "1. Aceptación" to
    "Al instalar o usar ValtaVia, aceptas estos Términos de Uso. Si no estás de acuerdo, no uses la aplicación.",
    "2. Qué es ValtaVia" to
    "ValtaVia es un reproductor multimedia para listas a las que se accede con usuario, contraseña y URL de servidor. No ofrece, vende, aloja ni distribuye canales, películas, series ni ningún otro contenido, y no tiene vínculo con proveedores de listas.",
    "3. Listas y contenido de terceros" to
    "Todo el contenido mostrado proviene de las listas que agregas, proporcionadas por terceros elegidos por ti. ValtaVia no controla, no verifica ni se responsabiliza por ese contenido. Al agregar una lista, declaras tener el derecho legal de acceder a su contenido.",
    "4. Uso permitido" to
    "ValtaVia está destinado al uso personal. No está permitido usarlo para acceder o distribuir contenido sin autorización de los titulares de los derechos, ni copiar, modificar, descompilar, revender o redistribuir la aplicación, o intentar eludir sus mecanismos de seguridad.",
    "5. Tus datos y privacidad" to
    "El usuario, la contraseña y la dirección del servidor se guardan en este dispositivo, con la contraseña cifrada, y la app se conecta directamente al servidor de tu lista. Favoritos, progreso y ajustes quedan solo en el dispositivo. La app registra en el servidor de ValtaVia la dirección MAC y la clave que aparecen en pantalla (generadas por la propia app) para que puedas enviar listas desde el sitio web. Al usar un código de acceso, la app consulta en el servidor de ValtaVia qué dirección corresponde al código. Al enviar una lista desde el sitio, sus datos pasan por el servidor de ValtaVia y la contraseña se borra de allí en cuanto el dispositivo recibe la lista. ValtaVia no vende ni comparte estos datos con terceros.",
    "6. Control parental" to
    "El control parental oculta las categorías identificadas como para adultos por su nombre. Es una herramienta de apoyo y puede no identificar todo el contenido inapropiado; la supervisión de niños y adolescentes sigue siendo responsabilidad de los padres o tutores.",
    "7. Disponibilidad" to
    "El funcionamiento de las listas depende del servidor de tu proveedor y de tu conexión a internet. ValtaVia se ofrece tal cual, sin garantía de funcionamiento continuo, libre de fallas o compatible con todos los dispositivos y listas.",
    "8. Limitación de responsabilidad" to
    "En la máxima medida permitida por la ley, ValtaVia no se responsabiliza por daños derivados del uso o de la imposibilidad de uso de la aplicación, ni por el contenido, la calidad, la legalidad, la disponibilidad o el cobro de las listas de terceros.",
    "9. Propiedad intelectual" to
    "El nombre, la marca, el logotipo y el software ValtaVia pertenecen a sus titulares, y estos términos no otorgan ningún derecho sobre ellos más allá del uso de la aplicación. Los nombres, imágenes y marcas de canales, películas y series pertenecen a sus respectivos dueños.",
    "10. Terminación" to
    "Puedes dejar de usar ValtaVia en cualquier momento; al desinstalarla, se borran los datos guardados en el dispositivo. La aplicación puede modificarse, suspenderse o discontinuarse en cualquier momento.",
    "11. Cambios en estos términos" to
    "Estos términos pueden actualizarse. Cuando eso ocurra, la app te pedirá que leas y aceptes la nueva versión antes de continuar.",
    "12. Legislación aplicable" to
    "Estos términos se rigen por las leyes de la República Federativa de Brasil, respetando los derechos del consumidor previstos en la legislación brasileña."
)
