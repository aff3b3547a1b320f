package cn.garretix;

/**
 * File access handed to the engine through PlayerView.setFileSystem.
 */
public interface IFileSystem
{
}
