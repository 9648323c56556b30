// Stand-in for a shrunk library class (obfuscated name kept), written from its callers: the
// checked exception that readString declares.
package androidx.datastore.preferences.protobuf

import java.io.IOException

class A : IOException()
