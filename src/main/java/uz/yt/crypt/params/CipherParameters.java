/*
 * Empty marker interface that parameter types such as KeyParameter implement.
 */
package uz.yt.crypt.params;

public interface CipherParameters {

}
