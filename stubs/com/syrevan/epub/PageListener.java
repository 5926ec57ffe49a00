// Stand-in: part of the plain View that takes the place of the OpenGL page-curl renderer here.
package com.syrevan.epub;

interface PageListener {
    void onPageChanged(int newIndex, int oldIndex);
}
