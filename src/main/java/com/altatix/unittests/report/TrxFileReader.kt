package com.altatix.unittests.report

import java.nio.file.Files
import java.nio.file.Path
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants

class TrxFileReader : ResultFileReader {
    override fun read(file: Path, run: TestRun): List<TestCase> {
        val cases = mutableListOf<TestCase>()
        val factory = XMLInputFactory.newFactory()
        // With DTDs and external entities off, a report cannot define entities or pull in other
        // files.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false)
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
        Files.newInputStream(file).use { input ->
            val xml = factory.createXMLStreamReader(input)
            try {
                var trx = false
                var current: TestCase? = null
                while (xml.hasNext()) {
                    when (xml.next()) {
                        XMLStreamConstants.START_ELEMENT -> when (xml.localName) {
                            "TestRun" -> trx = true

                            "UnitTestResult" -> {
                                // Any outcome not listed, including a missing attribute, counts as
                                // failed.
                                val status =
                                    when (xml.getAttributeValue(null, "outcome")) {
                                        "Passed" -> CaseStatus.PASSED
                                        "NotRunnable", "Inconclusive", "NotExecuted", "Pending" -> CaseStatus.SKIPPED
                                        else -> CaseStatus.FAILED
                                    }
                                // The case stays open until its end tag, so a Message inside it
                                // can be copied in. A later Message replaces an earlier one.
                                current =
                                    TestCase(
                                        name = xml.getAttributeValue(null, "testName"),
                                        status = status,
                                    )
                            }

                            "Message" -> current = current?.copy(message = xml.elementText)
                        }

                        // A Message outside a UnitTestResult is dropped because no case is open.
                        XMLStreamConstants.END_ELEMENT -> if (xml.localName == "UnitTestResult") {
                            current?.let(cases::add)
                            current = null
                        }
                    }
                }
                // A file with no TestRun element is rejected even if it held results.
                require(trx) { "Invalid TRX report." }
            } finally {
                // Closing the stream reader does not close the input stream, which the enclosing
                // use closes.
                xml.close()
            }
        }
        return cases
    }
}
