package com.valtavia.app.update

import java.io.File

/**
 * Capacidade de instalacao nativa de uma plataforma concreta.
 *
 * A politica de actualizacao decide *quando* consultar, baixar e guardar o artefacto. Esta porta sabe
 * responder apenas ao que uma plataforma exige para instalar esse ficheiro concreto.
 */
interface UpdateInstaller {
    /** Extensao do artefacto para esta plataforma; `apk` por omissao. */
    val fileExtension: String get() = "apk"

    /** Se a app ja pode instalar o artefacto nesta plataforma. */
    fun canInstall(): Boolean

    /**
     * Abre a permissao de instalacao do sistema.
     *
     * @return `true` se foi necessario levar o utilizador a uma definicao (o chamador deve avisa-lo).
     */
    fun openInstallPermission(): Boolean

    /** Entrega `file` ao instalador do sistema. */
    fun install(file: File): Boolean

    /** Se a instalacao encerra a app; `false` por omissao. */
    val restartsApp: Boolean get() = false
}
