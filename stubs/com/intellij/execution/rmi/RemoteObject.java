// Stand-in for the host program's base class of objects that it exports over RMI; the host supplies
// the real one. Nothing here calls a member of it.
package com.intellij.execution.rmi;

public abstract class RemoteObject {
}
