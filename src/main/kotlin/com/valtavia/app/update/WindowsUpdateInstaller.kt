package com.valtavia.app.update

import java.io.File
import java.util.Base64
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * Instala uma atualização no Windows rodando o `.msi` com `msiexec /passive` a partir de um
 * script PowerShell em segundo plano, que depois reabre o ValtaVia se ele ainda não estiver aberto.
 *
 * O app se encerra logo após iniciar o script, para o instalador poder substituir os arquivos.
 */
class WindowsUpdateInstaller : UpdateInstaller {
    override val fileExtension: String = "msi"
    override fun canInstall(): Boolean = true
    override val restartsApp: Boolean = true
    override fun openInstallPermission() = false

    // Só é definido quando o processo foi iniciado pelo ValtaVia.exe; fora disso a instalação falha.
    private val launcher: File? = ProcessHandle.current().info().command()
        .orElse(null)
        ?.let(::File)
        ?.takeIf { it.name.equals("ValtaVia.exe", ignoreCase = true) }

    override fun install(file: File): Boolean {
        // Without the launcher exe there is nothing to reopen, so nothing is installed.
        val appExe = launcher ?: return false
        if (!file.isFile) return false

        // The 2 s opening sleep outlasts the 300 ms exit below, so the app is closed before
        // msiexec replaces files. The relaunch uses the registered InstallLocation if found, else
        // the current exe path.
        val script = """
            Start-Sleep -Seconds 2
            ${'$'}dir = Join-Path ${'$'}env:TEMP 'ValtaVia-update'
            New-Item -ItemType Directory -Force ${'$'}dir | Out-Null
            ${'$'}msi = Join-Path ${'$'}dir '${file.name.quote()}'
            Copy-Item -LiteralPath '${file.absolutePath.quote()}' -Destination ${'$'}msi -Force
            Start-Process -FilePath 'msiexec.exe' -ArgumentList '/i', ('"' + ${'$'}msi + '"'), '/passive', '/norestart', '/l*v', ('"' + ${'$'}msi + '.log"') -Wait
            ${'$'}exe = '${appExe.absolutePath.quote()}'
            ${'$'}keys = 'HKCU:\Software\Microsoft\Windows\CurrentVersion\Uninstall', 'HKLM:\Software\Microsoft\Windows\CurrentVersion\Uninstall'
            ${'$'}loc = Get-ChildItem ${'$'}keys -ErrorAction SilentlyContinue | Get-ItemProperty | Where-Object { ${'$'}_.DisplayName -eq 'ValtaVia' -and ${'$'}_.InstallLocation } | Select-Object -First 1 -ExpandProperty InstallLocation
            if (${'$'}loc -and (Test-Path (Join-Path ${'$'}loc 'ValtaVia.exe'))) { ${'$'}exe = Join-Path ${'$'}loc 'ValtaVia.exe' }
            # O instalador (1.0.5 em diante) já abre o ValtaVia no fim; aqui só se ele ainda não estiver aberto.
            Start-Sleep -Seconds 5
            ${'$'}open = Get-Process -Name 'ValtaVia' -ErrorAction SilentlyContinue
            if (-not ${'$'}open -and (Test-Path ${'$'}exe)) { Start-Process -FilePath ${'$'}exe }
            Remove-Item -LiteralPath ${'$'}msi -Force -ErrorAction SilentlyContinue
        """.trimIndent()

        // -EncodedCommand takes Base64 of UTF-16LE text, so the script reaches PowerShell without
        // any command-line quoting.
        val encoded = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
        val started = runCatching {
            ProcessBuilder(
                "powershell.exe",
                "-NoProfile",
                "-NonInteractive",
                "-WindowStyle",
                "Hidden",
                "-EncodedCommand",
                encoded,
            ).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
        }.isSuccess
        // If PowerShell fails to start, the app keeps running.
        if (!started) return false

        // Encerra o app pouco depois de iniciar o script.
        thread {
            Thread.sleep(300)
            exitProcess(0)
        }
        return true
    }

    /**
     * PowerShell single-quoted strings escape a quote by doubling it, e.g. O'Neil becomes O''Neil;
     * every value put inside '...' in the script must pass through here.
     */
    private fun String.quote(): String = replace("'", "''")
}
